/*
 * Tests the actions on a post row in the feed. Each test seeds posts with FeedRun.post and takes
 * the row as another member sees it with FeedRun.feedRow. It then clicks parts of the row and
 * checks the started activity, the post's fields in the Store, or a dialog or toast. Changes made
 * to a Store.Post before feedRow, such as likes, postType and privacy, are what the row then
 * shows.
 */
package com.selronex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;
import stubserver.StubServer;

/** What a user does on a post of the feed (RecentMixFragmentListViewAdapter). */
@RunWith(RobolectricTestRunner.class)
public class PostTest {

    private static String id(String username) {
        // Likes, flags and requests in the store are compared by member id rather than username,
        // so the checks go through this lookup.
        return StubServer.store().byUsername(username).id;
    }

    @Test
    public void aTapOnTheIconLikesThenUnlikesAndADoubleTapOnThePhotoLikes() {
        Store.Post p = FeedRun.post("omar", "1", null, "Like me twice");
        View row = FeedRun.feedRow("sara", "Like me twice");
        // The same feed_image view likes on the first tap and unlikes on the second. After the
        // like, the info text reads "1 likes", with no singular form.
        row.findViewById(R.id.feed_image).performClick();
        AppRun.until("the like", () -> p.likes.contains(id("sara")));
        assertEquals("1 likes", ((TextView) row.findViewById(R.id.feed_info)).getText().toString());
        row.findViewById(R.id.feed_image).performClick();
        AppRun.until("the unlike", () -> !p.likes.contains(id("sara")));
        // A double tap on the photo is a separate way to like, and it must like again after the
        // unlike.
        FeedRun.doubleTap(row.findViewById(R.id.photo));
        AppRun.until("the like by double tap", () -> p.likes.contains(id("sara")));
    }

    @Test
    public void aTapOnAPhotoOpensItFullScreenAndOnAPhotoGroupOpensItsPosts() {
        // admin's lone photo at company 7 opens full screen. The two photos by omar at company 8
        // are expected to show as a group that opens a list of both posts.
        FeedRun.post("admin", "7", null, "The sea view alone");
        Store.Post first = FeedRun.post("omar", "8", null, "Fish one");
        FeedRun.post("omar", "8", null, "Fish two");
        View alone = FeedRun.feedRow("sara", "The sea view alone");
        FeedRun.singleTap(alone.findViewById(R.id.photo));
        assertTrue(AppRun.started(SingleImageViewerActivity.class).getStringExtra("image_large").startsWith("http"));

        View group = FeedRun.feedRow("sara", "Fish two");
        FeedRun.singleTap(group.findViewById(R.id.photo));
        ListView list = AppRun.<SingleListViewActivity>startNext().findViewById(R.id.listview);
        AppRun.until("the group's posts", () -> AppRun.rows(list) == 2);
        // The first-posted photo is expected at row 1, so the group list puts "Fish two" first.
        assertTrue(AppRun.text(AppRun.row(list, 1)).contains(first.caption));
    }

    @Test
    public void theCountsAndHeadersOpenLikersCommentsTheBusinessAndTheAuthor() {
        Store.Post p = FeedRun.post("omar", "2", "A review with a like from admin", null);
        // The like is added to the store before the row is loaded, so the info view shows a count
        // that opens the likers.
        p.likes.add(id("admin"));
        View row = FeedRun.feedRow("sara", "A review with a like from admin");
        row.findViewById(R.id.feed_info).performClick();
        assertEquals(p.id, AppRun.started(LikersActivity.class).getStringExtra("revid"));
        row.findViewById(R.id.comp_header).performClick();
        assertEquals("2", AppRun.started(CompanyActivity.class).getStringExtra("comp_id"));
        row.findViewById(R.id.userHeader).performClick();
        assertEquals(id("omar"), AppRun.started(UserProfileActivity.class).getStringExtra("member_id"));
    }

    @Test
    public void theAuthorOfAnAnonymousPostCanBeAskedToRevealThemselves() {
        Store.Post p = FeedRun.post("omar", "5", "An anonymous review of the electronics shop", null);
        // Marking the post anonymous with privacy "1" turns a tap on its header into a
        // confirmation. The confirmation files a request from admin to omar for this post.
        p.postType = "anonymous";
        p.privacy = "1";
        View row = FeedRun.feedRow("admin", "An anonymous review of the electronics shop");
        row.findViewById(R.id.userHeader).performClick();
        AppRun.confirm();
        AppRun.until("the request", () -> StubServer.store().requests.stream()
                .anyMatch(q -> q.from.equals(id("admin")) && q.to.equals(id("omar")) && q.revid.equals(p.id)));
    }

    @Test
    public void shareSendsTheLinkAndTheMenuCopiesIt() {
        Store.Post p = FeedRun.post("omar", "1", null, "Share this burger");
        View row = FeedRun.feedRow("sara", "Share this burger");
        row.findViewById(R.id.feed_share).performClick();
        // The share button starts a chooser, so the ACTION_SEND intent is read from the chooser's
        // EXTRA_INTENT.
        Intent send = AppRun.next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/web/post/" + p.uniq));

        row.findViewById(R.id.flag).performClick();
        // On another member's post, item 0 of the flag menu copies the link, and the clip text
        // must end with the post's uniq.
        AppRun.pick(0);
        ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().endsWith(p.uniq));
    }

    @Test
    public void theOwnerEditsAndDeletesAndOthersReport() {
        Store.Post photo = FeedRun.post("sara", "6", null, "My spa photo");
        Store.Post review = FeedRun.post("sara", "6", "My spa review, relaxing", null);
        View row = FeedRun.feedRow("sara", "My spa photo");
        row.findViewById(R.id.flag).performClick();
        // On the owner's own post, item 1 is edit and item 2 is delete. On another member's post,
        // item 1 is report. The steps rely on these positions, so reordering the menu breaks them.
        AppRun.pick(1);
        Intent edit = AppRun.started(PostPhotoActivity.class);
        assertEquals("edit_photo", edit.getStringExtra("action"));
        assertEquals(photo.caption, edit.getStringExtra("caption"));

        row.findViewById(R.id.flag).performClick();
        AppRun.pick(2);
        AppRun.confirm();
        AppRun.until("the deletion", () -> !StubServer.store().posts.containsKey(photo.id));

        View other = FeedRun.feedRow("omar", "My spa review, relaxing");
        other.findViewById(R.id.flag).performClick();
        AppRun.pick(1);
        AppRun.confirm();
        AppRun.until("the report", () -> review.flags.contains(id("omar")));
        AppRun.until("the toast", () -> "Your report has been submitted".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void mentionsAndHashtagsInACaptionOpenTheMemberAndTheHashtagEachTime() {
        FeedRun.post("omar", "1", null, "Lunch with @sara #grill");
        TextView caption = FeedRun.feedRow("admin", "Lunch with @sara #grill").findViewById(R.id.imageTitle);
        ClickableSpan[] spans = ((Spanned) caption.getText()).getSpans(0, caption.length(), ClickableSpan.class);
        // Spans come in caption order: span 0 is the @sara mention and span 1 is the #grill
        // hashtag. Clicking span 0 a second time must start the profile again, so a span keeps
        // working after its first use.
        spans[0].onClick(caption);
        TextView level = AppRun.<UserProfileActivity>startNext().findViewById(R.id.level_title);
        // The level title is expected as scoreTitle and scoreLevel joined by a space.
        AppRun.until("sara's profile", () -> level.getText().toString().equals(StubServer.store().scoreTitle(id("sara")) + " "
                + StubServer.store().scoreLevel(id("sara"))));
        spans[0].onClick(caption);
        assertEquals("sara", AppRun.started(UserProfileActivity.class).getStringExtra("username"));
        spans[1].onClick(caption);
        assertEquals("#grill", AppRun.started(HashtagsActivity.class).getStringExtra("hashtag"));
    }

    @Test
    public void aTapOnTheTimeShowsTheFullDate() {
        Store.Post p = FeedRun.post("omar", "1", "A review to date", null);
        FeedRun.feedRow("sara", "A review to date").findViewById(R.id.duration).performClick();
        // The full date shown in the dialog must match Store.fullDate applied to the post's
        // created value.
        assertEquals(Store.fullDate(p.created), AppRun.dialogMessage());
    }
}
