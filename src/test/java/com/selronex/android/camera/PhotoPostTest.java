package com.selronex.android.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.selronex.android.AddPhotoCompanyListActivity;
import com.selronex.android.AppRun;
import com.selronex.android.PostRun;
import com.selronex.android.R;
import com.selronex.android.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import stubserver.Store;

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
}
