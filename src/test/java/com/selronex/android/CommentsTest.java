package com.selronex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

import stubserver.Store;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

    private static CommentsActivity open(String member, String text) {
        FeedRun.feedRow(member, text).findViewById(R.id.comments_btn).performClick();
        return (CommentsActivity) AppRun.startNext();
    }

    @Test
    public void theThreadShowsAndANewCommentGoesToTheServerAndBackToTheFeed() {
        AppRun.serve();
        Store.Post p = FeedRun.post("omar", "1", null, "Comment on my burger");
        FeedRun.comment(p, "admin", "Looks great");
        CommentsActivity comments = open("sara", "Comment on my burger");
        ListView list = comments.findViewById(R.id.listview);
        AppRun.until("the thread", () -> FeedRun.rowWith(list, "admin Looks great") == 0);

        ((AutoCompleteTextView) comments.findViewById(R.id.layout_comment_thread_edittext)).setText("Tasty indeed");
        comments.findViewById(R.id.layout_comment_thread_button_send).performClick();
        AppRun.until("the new comment", () -> FeedRun.rowWith(list, "sara Tasty indeed") == 1);
        assertEquals("Tasty indeed", p.comments.get(1).text);
        assertEquals(Activity.RESULT_OK, shadowOf(comments).getResultCode());
        HashMap<?, ?> row = (HashMap<?, ?>) shadowOf(comments).getResultIntent().getSerializableExtra("resultp");
        assertEquals("2", row.get("comments_count"));
    }

    @Test
    public void typingAMentionOrAHashtagSuggestsMembersAndHashtags() {
        AppRun.serve();
        Store.Post p = FeedRun.post("omar", "1", null, "Suggest under my #burger");
        CommentsActivity comments = open("sara", "Suggest under my #burger");
        AutoCompleteTextView edit = comments.findViewById(R.id.layout_comment_thread_edittext);
        edit.append("Ask @oma");
        AppRun.until("member suggestions", () -> edit.getAdapter().getCount() > 0 && "@omar".equals(edit.getAdapter().getItem(0)));
        edit.setText("");
        edit.append("So #burg");
        AppRun.until("hashtag suggestions", () -> edit.getAdapter().getCount() > 0 && "#burger".equals(edit.getAdapter().getItem(0)));
    }

    @Test
    public void thePostOwnerRepliesToACommentAndDeletesIt() {
        AppRun.serve();
        Store.Post p = FeedRun.post("sara", "2", "My review of the cafe, with comments", null);
        Store.Comment c = FeedRun.comment(p, "omar", "I disagree");
        CommentsActivity comments = open("sara", "My review of the cafe, with comments");
        ListView list = comments.findViewById(R.id.listview);
        AppRun.until("the thread", () -> FeedRun.rowWith(list, "omar I disagree") == 0);

        FeedRun.row(list, 0).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Reply", menu.getListView().getAdapter().getItem(2));
        menu.getListView().performItemClick(null, 2, 2);
        AppRun.settle();
        assertEquals("@omar ", ((AutoCompleteTextView) comments.findViewById(R.id.layout_comment_thread_edittext)).getText().toString());

        FeedRun.row(list, 0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        AppRun.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.until("the deletion", () -> !p.comments.contains(c));
        assertEquals(0, FeedRun.rows(list));
    }
}
