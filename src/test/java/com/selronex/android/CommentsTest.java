/*
 * Tests the comment thread opened from a feed row. It covers showing existing comments, and
 * sending a new one to the server and back to the feed through the activity result. It also covers
 * mention and hashtag suggestions while typing, and the post owner's reply and delete actions on a
 * comment. Posts and comments are seeded in the Store with FeedRun before the screen opens. The
 * open helper signs the member in, taps the feed row's comments button and takes the next started
 * activity.
 */
package com.selronex.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

    private static CommentsActivity open(String member, String text) {
        FeedRun.feedRow(member, text).findViewById(R.id.comments_btn).performClick();
        return AppRun.startNext();
    }

    @Test
    public void theThreadShowsAndANewCommentGoesToTheServerAndBackToTheFeed() {
        Store.Post p = FeedRun.post("omar", "1", null, "Comment on my burger");
        FeedRun.comment(p, "admin", "Looks great");
        CommentsActivity comments = open("sara", "Comment on my burger");
        ListView list = comments.findViewById(R.id.listview);
        // rowWith gives the index of the row containing the text, and the seeded comment must sit
        // at row 0.
        AppRun.until("the thread", () -> AppRun.rowWith(list, "admin Looks great") == 0);

        AppRun.type(comments, R.id.layout_comment_thread_edittext, "Tasty indeed");
        comments.findViewById(R.id.layout_comment_thread_button_send).performClick();
        // The sent comment appears below the seeded one, at row 1.
        AppRun.until("the new comment", () -> AppRun.rowWith(list, "sara Tasty indeed") == 1);
        // The server stores it as the post's second comment.
        assertEquals("Tasty indeed", p.comments.get(1).text);
        assertEquals(Activity.RESULT_OK, shadowOf(comments).getResultCode());
        // The result intent carries the updated feed row as a HashMap under "resultp". Its
        // comments_count is "2": one seeded comment plus the new one.
        HashMap<?, ?> row = (HashMap<?, ?>) shadowOf(comments).getResultIntent().getSerializableExtra("resultp");
        assertEquals("2", row.get("comments_count"));
    }

    @Test
    public void typingAMentionOrAHashtagSuggestsMembersAndHashtags() {
        FeedRun.post("omar", "1", null, "Suggest under my #burger");
        CommentsActivity comments = open("sara", "Suggest under my #burger");
        AutoCompleteTextView edit = comments.findViewById(R.id.layout_comment_thread_edittext);
        // Typing "@oma" asks for member suggestions, and @omar must come first.
        edit.append("Ask @oma");
        AppRun.until("member suggestions", () -> edit.getAdapter().getCount() > 0 && "@omar".equals(edit.getAdapter().getItem(0)));
        // The field is cleared so the hashtag query stands alone.
        edit.setText("");
        edit.append("So #burg");
        AppRun.until("hashtag suggestions", () -> edit.getAdapter().getCount() > 0 && "#burger".equals(edit.getAdapter().getItem(0)));
        AppRun.pickSuggestion(edit, "#burger");
        // Picking the suggestion replaces the partial tag and adds a trailing space.
        assertEquals("So #burger ", edit.getText().toString());
    }

    @Test
    public void thePostOwnerRepliesToACommentAndDeletesIt() {
        // sara owns the post, so her comment menu holds the owner's actions.
        Store.Post p = FeedRun.post("sara", "2", "My review of the cafe, with comments", null);
        Store.Comment c = FeedRun.comment(p, "omar", "I disagree");
        CommentsActivity comments = open("sara", "My review of the cafe, with comments");
        ListView list = comments.findViewById(R.id.listview);
        AppRun.until("the thread", () -> AppRun.rowWith(list, "omar I disagree") == 0);

        AppRun.row(list, 0).performClick();
        // The owner's menu offers Reply as its third item.
        assertEquals("Reply", ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getItem(2));
        AppRun.pick(2);
        // Reply fills the field with the commenter's mention and a space.
        assertEquals("@omar ", ((AutoCompleteTextView) comments.findViewById(R.id.layout_comment_thread_edittext)).getText().toString());

        AppRun.row(list, 0).performClick();
        // The second item, once confirmed, deletes the comment on the server, leaving the thread
        // empty.
        AppRun.pick(1);
        AppRun.confirm();
        AppRun.until("the deletion", () -> !p.comments.contains(c));
        assertEquals(0, AppRun.rows(list));
    }
}
