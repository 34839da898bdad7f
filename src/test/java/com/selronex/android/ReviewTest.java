/*
 * Robolectric tests that write a review and edit one, then check the screens and the server's
 * Store. The first test starts at the main screen's floating button, searches for a business,
 * rates it, types the text, picks the audience and submits. It then reads the new post back from
 * the Store. The second test puts a post into the Store directly and opens PostReviewActivity in
 * edit mode, using the extras a list row would send. It checks the updated post and the result
 * intent the activity returns.
 */
package com.selronex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;

import com.selronex.android.activity.MainActivity;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Store;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ReviewTest {

    /**
     * Used both as the text typed in and as the text expected on the stored post; the edit test
     * adds a sentence to it.
     */
    static final String TEXT = "Relaxing massage in a calm room, the staff explained every step and the oils smelled lovely. "
            + "Booking was easy and the prices are fair for Adliya. I will come back soon.";

    @Test
    public void writeAReviewForFriendsFromTheFab() {
        // startMain signs the named seeded member in; the Store lookup gets the same member so
        // that the new post can be found by its id.
        Activity main = AppRun.startMain("sara");
        Store.Member sara = StubServer.store().byUsername("sara");
        main.findViewById(R.id.fab_action_button).performClick();
        main.findViewById(R.id.menu_item_write_review).performClick();
        AddPhotoCompanyListActivity list = AppRun.startNext();

        EditText search = list.findViewById(R.id.row_search_edit_text);
        // Setting the text alone is not what runs the search here; the search editor action on the
        // next line does.
        search.setText("Rose");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        PostRun.row(list, "Rose Spa").performClick();

        PostReviewActivity review = AppRun.startNext();
        // The form is waited for because it is shown only after the activity's load finishes.
        AppRun.until("review loaded", () -> review.findViewById(R.id.review_container_ll).isShown());
        review.findViewById(R.id.rate_4).performClick();
        AppRun.type(review, R.id.review, TEXT);
        // action_button_warp moves on to PostReviewSubmitFragment; settle lets that fragment
        // appear before AppRun.fragment looks it up.
        review.findViewById(R.id.action_button_warp).performClick();
        AppRun.settle();

        View submit = AppRun.fragment(review, PostReviewSubmitFragment.class).getView();
        assertEquals("Rose Spa\n", AppRun.text(submit.findViewById(R.id.business_name_tv)));
        // Chooses the friends-list audience, which the stored post must carry as privacy "2".
        submit.findViewById(R.id.friends_list_radio).performClick();
        submit.findViewById(R.id.action_button_warp).performClick();
        // The upload ends asynchronously, so the Store is polled until this member has a review of
        // company "6". settle then lets the app act on the answer.
        AppRun.until("review stored", () -> PostRun.reviewOf(sara, "6") != null);
        AppRun.settle();

        Store.Post p = PostRun.reviewOf(sara, "6");
        assertEquals(TEXT, p.review);
        assertEquals(4, p.rating);
        assertEquals("2", p.privacy);
        // After posting, the app goes back to MainActivity and asks for its activity tab, naming a
        // review as what was posted.
        Intent back = AppRun.started(MainActivity.class);
        assertEquals("activity", back.getStringExtra("change_tab"));
        assertEquals("review", back.getStringExtra("post"));
    }

    @Test
    public void editMyReviewKeepsItsAudienceOfAllFriends() {
        AppRun.startMain("omar");
        Store s = StubServer.store();
        Store.Member omar = s.byUsername("omar");
        Store.Post p;
        // Changes the Store under its own lock, as RewardsRun does whenever it edits the Store.
        synchronized (s) {
            p = s.newPost(omar.id, "8");
            p.review = TEXT;
            p.rating = 3;
            s.audience(p, "anonymous", "true", "");
        }
        // The list row data that the edit screen receives under "result" and sends back changed
        // under "resultp".
        HashMap<String, String> row = new HashMap<>();
        row.put("revid", p.id);
        row.put("review", TEXT);
        // "action" = "edit_review" puts the screen in edit mode; "private" = "2" preselects the
        // friends audience; "position" is handed back unchanged.
        Intent edit = AppRun.intent(PostReviewActivity.class)
                .putExtra("revid", p.id).putExtra("comp_id", "8").putExtra("uniqid", s.companies.get("8").uniq)
                .putExtra("coName", "Muharraq Fish House").putExtra("review", TEXT).putExtra("rating", "3")
                .putExtra("private", "2").putExtra("private_friends", "false").putExtra("action", "edit_review")
                .putExtra("result", row).putExtra("position", 4);
        PostReviewActivity review = AppRun.start(edit);
        AppRun.until("review loaded", () -> review.findViewById(R.id.review_container_ll).isShown());
        // In edit mode the existing text is prefilled from the extras.
        assertEquals(TEXT, ((EditText) review.findViewById(R.id.review)).getText().toString());
        review.findViewById(R.id.rate_5).performClick();
        AppRun.type(review, R.id.review, TEXT + " Even better the second time.");
        review.findViewById(R.id.action_button_warp).performClick();
        AppRun.settle();

        View submit = AppRun.fragment(review, PostReviewSubmitFragment.class).getView();
        // The audience chosen earlier is kept, so the friends radio is already checked.
        assertTrue(((RadioButton) submit.findViewById(R.id.friends_list_radio)).isChecked());
        submit.findViewById(R.id.action_button_warp).performClick();
        // In edit mode, submitting finishes the activity instead of going to MainActivity.
        AppRun.until("edit finished", review::isFinishing);

        // p is the Store's own object, so the server's update shows on it directly.
        assertEquals(TEXT + " Even better the second time.", p.review);
        assertEquals(5, p.rating);
        assertEquals("2", p.privacy);
        Intent result = shadowOf(review).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(review).getResultCode());
        assertEquals(4, result.getIntExtra("position", -1));
        // The changed row holds its values as strings, so the rating is "5" and not 5.
        HashMap<?, ?> changed = (HashMap<?, ?>) result.getSerializableExtra("resultp");
        assertEquals("5", changed.get("rating"));
        assertEquals("2", changed.get("private"));
    }
}
