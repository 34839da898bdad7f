package com.selronex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.selronex.android.AppRun;
import com.selronex.android.FeedRun;
import com.selronex.android.HashtagsActivity;
import com.selronex.android.R;
import com.selronex.android.SingleImageViewerActivity;
import com.selronex.android.SingleListViewActivity;
import com.selronex.android.camera.PostPhotoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;
import stubserver.StubServer;

/** What a user does on a post of the feed (RecentMixFragmentListViewAdapter). */
@RunWith(RobolectricTestRunner.class)
public class PostTest {

    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String id(String username) {
        return StubServer.store().byUsername(username).id;
    }

    @Test
    public void aTapOnTheIconLikesThenUnlikesAndADoubleTapOnThePhotoLikes() {
        AppRun.serve();
        Store.Post p = FeedRun.post("omar", "1", null, "Like me twice");
        View row = FeedRun.feedRow("sara", "Like me twice");
        row.findViewById(R.id.feed_image).performClick();
        AppRun.until("the like", () -> p.likes.contains(id("sara")));
        assertEquals("1 likes", ((TextView) row.findViewById(R.id.feed_info)).getText().toString());
        row.findViewById(R.id.feed_image).performClick();
        AppRun.until("the unlike", () -> !p.likes.contains(id("sara")));
        FeedRun.doubleTap(row.findViewById(R.id.photo));
        AppRun.until("the like by double tap", () -> p.likes.contains(id("sara")));
    }

    @Test
    public void aTapOnAPhotoOpensItFullScreenAndOnAPhotoGroupOpensItsPosts() {
        AppRun.serve();
        FeedRun.post("admin", "7", null, "The sea view alone");
        Store.Post first = FeedRun.post("omar", "8", null, "Fish one");
        FeedRun.post("omar", "8", null, "Fish two");
        View alone = FeedRun.feedRow("sara", "The sea view alone");
        FeedRun.singleTap(alone.findViewById(R.id.photo));
        Intent viewer = started();
        assertEquals(SingleImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertTrue(viewer.getStringExtra("image_large").startsWith("http"));

        View group = FeedRun.feedRow("sara", "Fish two");
        FeedRun.singleTap(group.findViewById(R.id.photo));
        SingleListViewActivity posts = (SingleListViewActivity) AppRun.startNext();
        android.widget.ListView list = posts.findViewById(R.id.listview);
        AppRun.until("the group's posts", () -> FeedRun.rows(list) == 2);
        assertTrue(FeedRun.text(FeedRun.row(list, 1)).contains(first.caption));
    }

    @Test
    public void theCountsAndHeadersOpenLikersCommentsTheBusinessAndTheAuthor() {
        AppRun.serve();
        Store.Post p = FeedRun.post("omar", "2", "A review with a like from admin", null);
        p.likes.add(id("admin"));
        View row = FeedRun.feedRow("sara", "A review with a like from admin");
        row.findViewById(R.id.feed_info).performClick();
        Intent likers = started();
        assertEquals(LikersActivity.class.getName(), likers.getComponent().getClassName());
        assertEquals(p.id, likers.getStringExtra("revid"));
        row.findViewById(R.id.comp_header).performClick();
        Intent company = started();
        assertEquals(CompanyActivity.class.getName(), company.getComponent().getClassName());
        assertEquals("2", company.getStringExtra("comp_id"));
        row.findViewById(R.id.userHeader).performClick();
        Intent author = started();
        assertEquals(UserProfileActivity.class.getName(), author.getComponent().getClassName());
        assertEquals(id("omar"), author.getStringExtra("member_id"));
    }

    @Test
    public void theAuthorOfAnAnonymousPostCanBeAskedToRevealThemselves() {
        AppRun.serve();
        Store.Post p = FeedRun.post("omar", "5", "An anonymous review of the electronics shop", null);
        p.postType = "anonymous";
        p.privacy = "1";
        View row = FeedRun.feedRow("admin", "An anonymous review of the electronics shop");
        row.findViewById(R.id.userHeader).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.until("the request", () -> StubServer.store().requests.stream()
                .anyMatch(q -> q.from.equals(id("admin")) && q.to.equals(id("omar")) && q.revid.equals(p.id)));
    }

    @Test
    public void shareSendsTheLinkAndTheMenuCopiesIt() {
        AppRun.serve();
        Store.Post p = FeedRun.post("omar", "1", null, "Share this burger");
        View row = FeedRun.feedRow("sara", "Share this burger");
        row.findViewById(R.id.feed_share).performClick();
        Intent chooser = started();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/web/post/" + p.uniq));

        row.findViewById(R.id.flag).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().endsWith(p.uniq));
    }

    @Test
    public void theOwnerEditsAndDeletesAndOthersReport() {
        AppRun.serve();
        Store.Post photo = FeedRun.post("sara", "6", null, "My spa photo");
        Store.Post review = FeedRun.post("sara", "6", "My spa review, relaxing", null);
        View row = FeedRun.feedRow("sara", "My spa photo");
        row.findViewById(R.id.flag).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent edit = started();
        assertEquals(PostPhotoActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("edit_photo", edit.getStringExtra("action"));
        assertEquals(photo.caption, edit.getStringExtra("caption"));

        row.findViewById(R.id.flag).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.until("the deletion", () -> !StubServer.store().posts.containsKey(photo.id));

        View other = FeedRun.feedRow("omar", "My spa review, relaxing");
        other.findViewById(R.id.flag).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.until("the report", () -> review.flags.contains(id("omar")));
        AppRun.until("the toast", () -> "Your report has been submitted".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void mentionsAndHashtagsInACaptionOpenTheMemberAndTheHashtagEachTime() {
        AppRun.serve();
        FeedRun.post("omar", "1", null, "Lunch with @sara #grill");
        TextView caption = FeedRun.feedRow("admin", "Lunch with @sara #grill").findViewById(R.id.imageTitle);
        ClickableSpan[] spans = ((Spanned) caption.getText()).getSpans(0, caption.length(), ClickableSpan.class);
        spans[0].onClick(caption);
        UserProfileActivity byName = (UserProfileActivity) AppRun.startNext();
        TextView level = byName.findViewById(R.id.level_title);
        AppRun.until("sara's profile", () -> level.getText().toString().equals(StubServer.store().scoreTitle(id("sara")) + " "
                + StubServer.store().scoreLevel(id("sara"))));
        spans[0].onClick(caption);
        assertEquals("sara", started().getStringExtra("username"));
        spans[1].onClick(caption);
        Intent hashtag = started();
        assertEquals(HashtagsActivity.class.getName(), hashtag.getComponent().getClassName());
        assertEquals("#grill", hashtag.getStringExtra("hashtag"));
    }

    @Test
    public void aTapOnTheTimeShowsTheFullDate() {
        AppRun.serve();
        Store.Post p = FeedRun.post("omar", "1", "A review to date", null);
        FeedRun.feedRow("sara", "A review to date").findViewById(R.id.duration).performClick();
        assertEquals(Store.fullDate(p.created), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
