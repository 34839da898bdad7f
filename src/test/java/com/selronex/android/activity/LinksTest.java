package com.selronex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.selronex.android.AccountRun;
import com.selronex.android.AppRun;
import com.selronex.android.CategoriesActivity;
import com.selronex.android.LoginActivity;
import com.selronex.android.PhotoFragment;
import com.selronex.android.PrivateMessageListActivity;
import com.selronex.android.R;
import com.selronex.android.SimpleWebviewActivity;
import com.selronex.android.camera.MultiplePostPhotoActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.Store;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    private static Intent next(Class<?> screen) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    private static Intent push(String... pairs) {
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        for (int i = 0; i < pairs.length; i += 2) tap.putExtra(pairs[i], pairs[i + 1]);
        return tap;
    }

    @Test
    public void selronexLinksOpenTheirScreens() {
        AppRun.returningGuest();
        ActivityController<MainActivity> main = AccountRun.startMain();
        Store.Company c = StubServer.store().companies.values().iterator().next();
        main.newIntent(link("selronex://biz?cd=" + c.id + "&cu=" + c.uniq));
        Intent biz = next(CompanyActivity.class);
        assertEquals(c.id, biz.getStringExtra("comp_id"));
        assertEquals(c.uniq, biz.getStringExtra("uniqid"));

        main.newIntent(link("selronex://user?username=omar"));
        assertEquals("omar", next(UserProfileActivity.class).getStringExtra("username"));

        String page = PhotoFragment.ENDPOINT + "guidelines";
        main.newIntent(link("selronex://webview?activity_title=Rules&url=" + Uri.encode(page)));
        Intent web = next(SimpleWebviewActivity.class);
        assertEquals(page, web.getStringExtra("url"));
        assertEquals("Rules", web.getStringExtra("page_title"));

        main.newIntent(link("selronex://level"));
        next(LoginActivity.class); // a guest's statistics need a login

        main.newIntent(link("selronex://feed"));
        assertEquals("latest", main.get().getTabHost().getCurrentTabTag());
    }

    @Test
    public void aLinkOrAPushTapThatStartsTheAppOpensItsScreen() {
        AppRun.serve();
        AppRun.returningMember("sara");
        Intent link = link("selronex://post?id=g1post");
        Robolectric.buildActivity(MainActivity.class, link).setup();
        assertEquals("g1post", next(SingleItemActivity.class).getStringExtra("revuid"));

        Robolectric.buildActivity(MainActivity.class, push("location", "post_activity", "push_type", "post_activity",
                "revid", "7", "revuid", "g1rev")).setup();
        Intent post = next(SingleItemActivity.class);
        assertEquals("7", post.getStringExtra("revid"));
        assertEquals("g1rev", post.getStringExtra("revuid"));
    }

    @Test
    public void imagesSharedFromAnotherAppStartANewPostForAMemberOnly() {
        AppRun.serve();
        ArrayList<Uri> images = new ArrayList<>();
        for (int i = 0; i < 12; i++) images.add(Uri.parse("file:///sdcard/DCIM/g1_" + i + ".jpg"));
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, images);

        AppRun.returningGuest();
        Robolectric.buildActivity(MainActivity.class, share).setup();
        next(LoginActivity.class);

        AppRun.returningMember("sara");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, share).setup().get();
        ArrayList<String> photos = next(MultiplePostPhotoActivity.class).getStringArrayListExtra("photos");
        assertEquals(10, photos.size());
        assertEquals("/sdcard/DCIM/g1_0.jpg", photos.get(0));
        assertTrue(main.isFinishing());
    }

    @Test
    public void pushTapsOnTheRunningAppGoToTheirScreens() {
        Store.Member omar = AppRun.returningMember("omar");
        ActivityController<MainActivity> main = AccountRun.startMain();
        main.newIntent(push("location", "tab_profile", "push_type", "checkin_message", "member_id", omar.id,
                "member_uniqID", omar.uniq, "username", "omar"));
        Intent checkins = next(UserProfileActivity.class);
        assertEquals("checkin", checkins.getStringExtra("open_activity_tab"));
        assertEquals(omar.id, checkins.getStringExtra("member_id"));

        main.newIntent(push("location", "private_message", "push_type", "private_message", "member_id", omar.id));
        assertEquals(omar.id, next(PrivateMessageListActivity.class).getStringExtra("member_id"));

        main.newIntent(push("location", "feed_activity", "push_type", "feed_activity"));
        assertEquals("latest", main.get().getTabHost().getCurrentTabTag());
        assertTrue(MainActivity.tab_activity.isChecked());
    }

    @Test
    public void aScreensHomeButtonSelectsTheHomeTab() {
        AppRun.returningMember("sara");
        ActivityController<MainActivity> main = AccountRun.startMain();
        main.get().findViewById(R.id.tab_activity).performClick();
        AppRun.settle();
        CategoriesActivity categories = Robolectric.buildActivity(CategoriesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CategoriesActivity.class)).setup().get();
        categories.findViewById(R.id.action_button).performClick();
        main.newIntent(next(MainActivity.class));
        assertEquals("home", main.get().getTabHost().getCurrentTabTag());
        assertTrue(MainActivity.tab_home.isChecked());
    }
}
