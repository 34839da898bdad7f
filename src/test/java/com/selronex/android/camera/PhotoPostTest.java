/*
 * Tests of posting photos. A photo can come from the camera through the main screen's menu, from
 * another app's share, or from a gallery result. A post can also have its caption and audience
 * edited, and a caption suggests members and hashtags as it is typed. MultiplePostPhotoActivity
 * keeps one HashMap per photo in arraylist, with keys such as "path", "caption" and "image_name".
 * Its submit fragment chooses a business and uploads, and the upload is confirmed by polling the
 * stub store with PostRun.photoOf. The helpers at the end build a new-post intent with empty
 * business fields, write small JPEGs to the cache directory and fake the gallery's result.
 */
package com.selronex.android.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.selronex.android.AddPhotoCompanyListActivity;
import com.selronex.android.AppRun;
import com.selronex.android.LoginActivity;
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
        // The controller is kept so that the intent later sent back to the main screen can be
        // delivered to this same activity with newIntent.
        ActivityController<MainActivity> controller = AppRun.launch();
        MainActivity main = controller.get();
        main.findViewById(R.id.fab_action_button).performClick();
        main.findViewById(R.id.menu_item_upload_photo).performClick();
        AppRun.pick(0);
        // The 64 by 48 bitmap sets the width of 64 checked on the uploaded post.
        AppRun.photograph(main, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));

        MultiplePostPhotoActivity post = AppRun.startNext();
        // The picked photo is copied to myImage0.jpg in the files directory asynchronously, and
        // the caption is set only after the copy exists.
        AppRun.until("the copy", () -> new File(post.getFilesDir(), "myImage0.jpg").exists());
        ListView photos = post.findViewById(R.id.listview);
        String caption = "Lunch with a view";
        ((EditText) photos.getAdapter().getView(0, null, photos).findViewById(R.id.et_caption)).setText(caption);
        post.findViewById(R.id.action_button_warp).performClick();
        // settle lets the fragment transaction run, so the submit fragment has a view when it is
        // looked up.
        AppRun.settle();

        View submit = AppRun.fragment(post, MultiplePostPhotoSubmitFragment.class).getView();
        submit.findViewById(R.id.select_business_button).performClick();
        AddPhotoCompanyListActivity places = AppRun.startNext();
        PostRun.row(places, "Gulf Grill House").performClick();
        AppRun.settle();
        // Tapping a business finishes the list screen, and the submit fragment then shows the name
        // followed by a newline.
        assertTrue(places.isFinishing());
        assertEquals("Gulf Grill House\n", AppRun.text(submit.findViewById(R.id.business_name_tv)));
        submit.findViewById(R.id.action_button_warp).performClick();
        // The post screen finishes as soon as submit is tapped and the upload goes on afterwards,
        // which is why the store is polled next.
        assertTrue(post.isFinishing());

        AppRun.until("the upload", () -> PostRun.photoOf(sara, caption) != null);
        Store.Post p = PostRun.photoOf(sara, caption);
        // The post has compId "1", the tapped business, and privacy "0", since no audience was
        // chosen.
        assertEquals("1", p.compId);
        assertEquals("0", p.privacy);
        assertEquals(64, p.width);
        Intent back = AppRun.started(MainActivity.class);
        assertEquals("activity", back.getStringExtra("change_tab"));
        // The main screen is started again with change_tab "activity"; delivered to the running
        // activity, it must bring the new caption onto the screen.
        controller.newIntent(back);
        AppRun.until("the post in the feed", () -> AppRun.shownText(main.getWindow().getDecorView()).contains(caption));
    }

    @Test
    public void photosSharedFromAnotherAppOpenANewPostOfTenAtMostForAMemberOnly() throws Exception {
        AppRun.serve();
        PostRun.DevicePhotos device = PostRun.DevicePhotos.install();
        ArrayList<Uri> shared = new ArrayList<>();
        // Eleven URIs are shared, one more than the post screen accepts.
        for (int i = 0; i < 11; i++) shared.add(device.add("Camera", "beach" + i + ".jpg"));
        Intent share = AppRun.intent(MainActivity.class).setAction(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared);

        AppRun.returningGuest();
        Robolectric.buildActivity(MainActivity.class, share).setup();
        // As a guest, the share must only lead to LoginActivity.
        AppRun.started(LoginActivity.class);

        AppRun.returningMember("omar");
        // The same share opened by a member makes the main screen finish and start the post
        // screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, share).setup().get();
        assertTrue(main.isFinishing());
        MultiplePostPhotoActivity post = AppRun.startNext();
        // Only the first ten are kept, in order: beach0 to beach9 are present and beach10 is
        // dropped.
        assertEquals(10, post.getTotalPhotos());
        assertTrue(post.arraylist.get(0).get("path").endsWith("Camera/beach0.jpg"));
        assertTrue(post.arraylist.get(9).get("path").endsWith("Camera/beach9.jpg"));
        assertEquals(10, ((ListView) post.findViewById(R.id.listview)).getAdapter().getCount());
    }

    @Test
    public void aPhotoSharedToTheBusinessListIsPostedAtTheBusinessTapped() throws Exception {
        AppRun.serve();
        Store.Member omar = AppRun.returningMember("omar");
        Uri picture = PostRun.DevicePhotos.install().add("Camera", "grill.jpg");
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, picture);
        ActivityInfo offered = null;
        // Scans the activities that resolve the share intent for the business list, so the test
        // relies on the manifest offering it as a share target.
        for (ResolveInfo r : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(share, 0))
            if (r.activityInfo.name.equals(AddPhotoCompanyListActivity.class.getName())) offered = r.activityInfo;
        // The business list is started by its component name with the share intent's type and
        // stream, as a share from another app would arrive.
        AddPhotoCompanyListActivity places = AppRun.start(share.setClassName(offered.packageName, offered.name));
        PostRun.row(places, "Gulf Grill House").performClick();

        MultiplePostPhotoActivity post = AppRun.startNext();
        assertTrue(post.arraylist.get(0).get("path").endsWith("Camera/grill.jpg"));
        ListView photos = post.findViewById(R.id.listview);
        ((EditText) photos.getAdapter().getView(0, null, photos).findViewById(R.id.et_caption)).setText("Shared grill");
        post.findViewById(R.id.action_button_warp).performClick();
        AppRun.settle();
        View submit = AppRun.fragment(post, MultiplePostPhotoSubmitFragment.class).getView();
        assertEquals("Gulf Grill House\n", AppRun.text(submit.findViewById(R.id.business_name_tv)));
        submit.findViewById(R.id.action_button_warp).performClick();
        AppRun.until("the upload", () -> PostRun.photoOf(omar, "Shared grill") != null);
        assertEquals("1", PostRun.photoOf(omar, "Shared grill").compId);
    }

    @Test
    public void editTheCaptionOfAPhotoForChosenFriends() {
        AppRun.serve();
        Store.Member omar = AppRun.returningMember("omar");
        Store.Member sara = StubServer.store().byUsername("sara");
        AppRun.startMain();
        Store s = StubServer.store();
        Store.Post p;
        // The post and its audience are built while holding the store's lock, so they change as
        // one step for any other code that synchronizes on the store.
        synchronized (s) {
            p = s.newPost(omar.id, "8");
            p.image = s.url("photo_food.png");
            p.caption = "Fresh hammour";
            // The audience is limited to the second member's id, matching the private and
            // private_friends extras passed to the screen.
            s.audience(p, "anonymous", "false", sara.id);
        }
        HashMap<String, String> row = new HashMap<>();
        row.put("revid", p.id);
        row.put("caption", p.caption);
        // The intent carries what an editing caller supplies: the post's row HashMap as "result",
        // its list position 2 and action edit_photo.
        Intent edit = AppRun.intent(PostPhotoActivity.class)
                .putExtra("revid", p.id).putExtra("comp_id", "8").putExtra("uniqid", s.companies.get("8").uniq)
                .putExtra("coName", "Muharraq Fish House").putExtra("caption", p.caption).putExtra("imageUrl", p.image)
                .putExtra("private", "1").putExtra("private_friends", "true").putExtra("result", row)
                .putExtra("position", 2).putExtra("action", "edit_photo");
        PostPhotoActivity screen = AppRun.start(edit);
        // private_friends "true" must preselect the friends-list radio button.
        assertTrue(((RadioButton) screen.findViewById(R.id.friends_list_radio)).isChecked());
        AppRun.type(screen, R.id.et_caption, "Fresh hammour #muharraq");
        screen.findViewById(R.id.action_button_warp).performClick();
        // Saving completes asynchronously, and the screen finishes when it is done.
        AppRun.until("saved", screen::isFinishing);

        assertEquals("Fresh hammour #muharraq", p.caption);
        // Editing the caption keeps the friends list at the one chosen member and privacy at "1".
        assertEquals(Arrays.asList(sara.id), p.friends);
        assertEquals("1", p.privacy);
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(2, result.getIntExtra("position", -1));
        // The result intent returns the same position and the updated row under "resultp", with
        // private_friends still the string "true".
        HashMap<?, ?> changed = (HashMap<?, ?>) result.getSerializableExtra("resultp");
        assertEquals("Fresh hammour #muharraq", changed.get("caption"));
        assertEquals("true", changed.get("private_friends"));
    }

    @Test
    public void aCaptionSuggestsMembersAndHashtags() throws Exception {
        AppRun.startMain("omar");
        MultiplePostPhotoActivity post = AppRun.start(newPost(pictures("tag")));
        ListView photos = post.findViewById(R.id.listview);
        AutoCompleteTextView caption = photos.getAdapter().getView(0, null, photos).findViewById(R.id.et_caption);

        caption.append("Lunch with @sar");
        // Member suggestions after "@" load asynchronously, so the test waits for the adapter to
        // fill.
        AppRun.until("members", () -> caption.getAdapter().getCount() > 0);
        assertEquals("@sara", caption.getAdapter().getItem(0));
        caption.append(" #bur");
        AppRun.until("hashtags", () -> caption.getAdapter().getCount() > 0 && "#burger".equals(caption.getAdapter().getItem(0)));
        // The row's caption tracks the raw typed text until a suggestion is picked.
        assertEquals("Lunch with @sar #bur", post.arraylist.get(0).get("caption"));
        AppRun.pickSuggestion(caption, "#burger");
        // Picking "#burger" replaces only the partial "#bur"; the "@sar" typed earlier stays as it
        // was.
        assertEquals("Lunch with @sar #burger", post.arraylist.get(0).get("caption"));
    }

    @Test
    public void photosAddedAfterARemovalEachKeepTheirOwnCopy() throws Exception {
        MultiplePostPhotoActivity post = AppRun.start(newPost(pictures("a", "b")));
        addFromTheGallery(post, pictures("c", "d"));
        ListView rows = post.findViewById(R.id.listview);
        // Four photos a, b, c and d are listed, and index 2 removes c, leaving three; adding e and
        // then f brings the total to five.
        rows.getAdapter().getView(2, null, rows).findViewById(R.id.delete_photo).performClick();
        addFromTheGallery(post, pictures("e"));
        addFromTheGallery(post, pictures("f"));

        Set<String> names = new HashSet<>();
        for (HashMap<String, String> photo : post.arraylist) names.add(photo.get("image_name"));
        assertEquals(5, post.getTotalPhotos());
        // Five distinct image_name values mean no photo added after the removal reused a name
        // still held by another photo.
        assertEquals(5, names.size());
    }

    /** The new post screen for photos picked on the device, with no business chosen yet. */
    private static Intent newPost(ArrayList<String> photos) {
        // The business fields are empty strings, meaning no business has been chosen yet.
        return AppRun.intent(MultiplePostPhotoActivity.class).putExtra("photos", photos).putExtra("comp_id", "").putExtra("uniqid", "")
                .putExtra("coName", "").putExtra("location", "");
    }

    /**
     * Writes a 40 by 30 JPEG for each name into the cache directory and returns their paths in the
     * same order.
     */
    private static ArrayList<String> pictures(String... names) throws Exception {
        ArrayList<String> paths = new ArrayList<>();
        for (String name : names)
            paths.add(PostRun.writeJpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".jpg").getPath(), 40, 30).getPath());
        return paths;
    }

    /** The FAB of the list opens the device's gallery, which answers with the picked paths. */
    private static void addFromTheGallery(MultiplePostPhotoActivity post, ArrayList<String> picked) {
        post.findViewById(R.id.add_more_photo).performClick();
        // Clicking add_more_photo starts the gallery for a result; the shadow returns it with
        // RESULT_OK and the picked paths under "PHOTOS".
        ShadowActivity.IntentForResult gallery = shadowOf(post).getNextStartedActivityForResult();
        shadowOf(post).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().putExtra("PHOTOS", picked));
        AppRun.settle();
    }
}
