package com.selronex.android.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.selronex.android.AddPhotoCompanyListActivity;
import com.selronex.android.AppRun;
import com.selronex.android.PostRun;
import com.selronex.android.R;
import com.selronex.android.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import stubserver.Store;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PhotoPostTest {

    @Test
    public void postACameraPhotoAtOneOfMyPlacesAndSeeItInTheFeed() throws Exception {
        AppRun.serve();
        Store.Member sara = AppRun.returningMember("sara");
        ActivityController<MainActivity> controller = PostRun.startMain();
        MainActivity main = controller.get();
        main.findViewById(R.id.fab_action_button).performClick();
        main.findViewById(R.id.menu_item_upload_photo).performClick();
        PostRun.pickItem(0);

        ShadowActivity.IntentForResult camera = shadowOf((Activity) main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        PostRun.writeJpeg(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), 64, 48);
        shadowOf((Activity) main).receiveResult(camera.intent, Activity.RESULT_OK, null);

        MultiplePostPhotoActivity post = (MultiplePostPhotoActivity) AppRun.startNext();
        AppRun.until("the copy", () -> new File(post.getFilesDir(), "myImage0.jpg").exists());
        ListView photos = post.findViewById(R.id.listview);
        String caption = "Lunch with a view " + System.nanoTime();
        ((EditText) photos.getAdapter().getView(0, null, photos).findViewById(R.id.et_caption)).setText(caption);
        post.findViewById(R.id.action_button_warp).performClick();
        AppRun.settle();

        View submit = PostRun.fragmentView(post, MultiplePostPhotoSubmitFragment.class);
        submit.findViewById(R.id.select_business_button).performClick();
        AddPhotoCompanyListActivity places = (AddPhotoCompanyListActivity) AppRun.startNext();
        PostRun.row(places, "Gulf Grill House").performClick();
        AppRun.settle();
        assertTrue(places.isFinishing());
        assertEquals("Gulf Grill House", PostRun.text(submit, R.id.business_name_tv));
        submit.findViewById(R.id.action_button_warp).performClick();
        assertTrue(post.isFinishing());

        AppRun.until("the upload", () -> PostRun.photoOf(sara, caption) != null);
        Store.Post p = PostRun.photoOf(sara, caption);
        assertEquals("1", p.compId);
        assertEquals("0", p.privacy);
        assertEquals(64, p.width);
        Intent back = PostRun.started(MainActivity.class);
        assertEquals("activity", back.getStringExtra("change_tab"));
        controller.newIntent(back);
        AppRun.until("the post in the feed", () -> AppRun.shownText(main.getWindow().getDecorView()).contains(caption));
    }

    @Test
    public void photosSharedFromAnotherAppOpenTheNewPost() throws Exception {
        AppRun.serve();
        AppRun.returningMember("omar");
        PostRun.DevicePhotos device = PostRun.DevicePhotos.install();
        ArrayList<Uri> shared = new ArrayList<>(Arrays.asList(device.add("Camera", "beach.jpg"), device.add("Camera", "boat.jpg")));
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setClass(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setType("image/jpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, share).setup().get();
        assertTrue(main.isFinishing());

        MultiplePostPhotoActivity post = (MultiplePostPhotoActivity) AppRun.startNext();
        assertEquals(2, post.getTotalPhotos());
        assertTrue(post.arraylist.get(0).get("path").endsWith("Camera/beach.jpg"));
        assertTrue(post.arraylist.get(1).get("path").endsWith("Camera/boat.jpg"));
        assertEquals(2, ((ListView) post.findViewById(R.id.listview)).getAdapter().getCount());
    }

    @Test
    public void editTheCaptionOfAPhotoForChosenFriends() {
        AppRun.serve();
        Store.Member omar = AppRun.returningMember("omar");
        Store.Member sara = StubServer.store().byUsername("sara");
        AppRun.startMain();
        Store s = StubServer.store();
        Store.Post p;
        synchronized (s) {
            p = s.newPost(omar.id, "8");
            p.image = s.url("photo_food.png");
            p.caption = "Fresh hammour";
            s.audience(p, "anonymous", "false", sara.id);
        }
        HashMap<String, String> row = new HashMap<>();
        row.put("revid", p.id);
        row.put("caption", p.caption);
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), PostPhotoActivity.class)
                .putExtra("revid", p.id).putExtra("comp_id", "8").putExtra("uniqid", s.companies.get("8").uniq)
                .putExtra("coName", "Muharraq Fish House").putExtra("caption", p.caption).putExtra("imageUrl", p.image)
                .putExtra("private", "1").putExtra("private_friends", "true").putExtra("result", row)
                .putExtra("position", 2).putExtra("action", "edit_photo");
        PostPhotoActivity screen = Robolectric.buildActivity(PostPhotoActivity.class, edit).setup().get();
        AppRun.settle();
        assertTrue(((RadioButton) screen.findViewById(R.id.friends_list_radio)).isChecked());
        ((EditText) screen.findViewById(R.id.et_caption)).setText("Fresh hammour #muharraq");
        screen.findViewById(R.id.action_button_warp).performClick();
        AppRun.until("saved", screen::isFinishing);

        assertEquals("Fresh hammour #muharraq", p.caption);
        assertEquals(Arrays.asList(sara.id), p.friends);
        assertEquals("1", p.privacy);
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(2, result.getIntExtra("position", -1));
        HashMap<?, ?> changed = (HashMap<?, ?>) result.getSerializableExtra("resultp");
        assertEquals("Fresh hammour #muharraq", changed.get("caption"));
        assertEquals("true", changed.get("private_friends"));
    }

    @Test
    public void aCaptionSuggestsMembersAndHashtags() throws Exception {
        AppRun.serve();
        AppRun.returningMember("omar");
        AppRun.startMain();
        String path = PostRun.writeJpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "tag.jpg").getPath(), 40, 30).getPath();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MultiplePostPhotoActivity.class)
                .putExtra("photos", new ArrayList<>(Arrays.asList(path))).putExtra("comp_id", "").putExtra("uniqid", "")
                .putExtra("coName", "").putExtra("location", "");
        MultiplePostPhotoActivity post = Robolectric.buildActivity(MultiplePostPhotoActivity.class, start).setup().get();
        ListView photos = post.findViewById(R.id.listview);
        AutoCompleteTextView caption = photos.getAdapter().getView(0, null, photos).findViewById(R.id.et_caption);

        PostRun.type(caption, "Lunch with @sar");
        AppRun.until("members", () -> caption.getAdapter().getCount() > 0);
        assertEquals("@sara", caption.getAdapter().getItem(0));
        PostRun.type(caption, " #bur");
        AppRun.until("hashtags", () -> caption.getAdapter().getCount() > 0 && "#burger".equals(caption.getAdapter().getItem(0)));
        assertEquals("Lunch with @sar #bur", post.arraylist.get(0).get("caption"));
    }

    @Test
    public void photosAddedAfterARemovalEachKeepTheirOwnCopy() throws Exception {
        MultiplePostPhotoActivity post = Robolectric.buildActivity(MultiplePostPhotoActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MultiplePostPhotoActivity.class).putExtra("photos", pictures("a", "b")).putExtra("comp_id", "").putExtra("uniqid", "")
                .putExtra("coName", "").putExtra("location", "")).setup().get();
        addFromTheGallery(post, pictures("c", "d"));
        ListView rows = post.findViewById(R.id.listview);
        rows.getAdapter().getView(2, null, rows).findViewById(R.id.delete_photo).performClick();
        addFromTheGallery(post, pictures("e"));
        addFromTheGallery(post, pictures("f"));

        Set<String> names = new HashSet<>();
        for (HashMap<String, String> photo : post.arraylist) names.add(photo.get("image_name"));
        assertEquals(5, post.getTotalPhotos());
        assertEquals(5, names.size());
    }

    private static ArrayList<String> pictures(String... names) throws Exception {
        ArrayList<String> paths = new ArrayList<>();
        for (String name : names)
            paths.add(PostRun.writeJpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".jpg").getPath(), 40, 30).getPath());
        return paths;
    }

    /** The FAB of the list opens the device's gallery, which answers with the picked paths. */
    private static void addFromTheGallery(MultiplePostPhotoActivity post, ArrayList<String> picked) {
        post.findViewById(R.id.add_more_photo).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(post).getNextStartedActivityForResult();
        shadowOf(post).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().putExtra("PHOTOS", picked));
        AppRun.settle();
    }
}
