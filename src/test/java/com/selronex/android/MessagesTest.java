/*
 * Robolectric tests of private messaging, run against the stub server's in-memory Store. The
 * helpers seed two members who follow each other, a chat that already holds one message, and a
 * faked incoming message sent as a local broadcast. From the Profile tab's menu button, the tests
 * open the conversation list, open a chat and send a reply, then check that the reply is stored.
 * Other tests check that pushed messages reorder the list and show up in an open chat, that the
 * friends picker broadcasts the picked ids, and that find friends can follow a search result.
 */
package com.selronex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selronex.android.activity.TabLatestActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.Store;
import stubserver.StubServer;

/** Private messages from the Profile tab's messages button, the friends picker and find friends. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /** Two new members who follow each other. */
    private static Store.Member[] friends(String a, String b) {
        Store s = StubServer.store();
        Store.Member x = AppRun.newMember(a), y = AppRun.newMember(b);
        // Each member is added to the other's following set, so the pair are mutual friends; the
        // friends picker test relies on this to list the second member.
        s.following(x.id).add(y.id);
        s.following(y.id).add(x.id);
        return new Store.Member[]{x, y};
    }

    /** A chat between two members with a first message from the second. */
    private static Store.Chat chat(Store.Member a, Store.Member b, String text) {
        Store s = StubServer.store();
        // All writes to the Store here are made while holding its monitor, the same lock that the
        // other helpers take before reading or writing it.
        synchronized (s) {
            Store.Chat c = new Store.Chat();
            c.pcuid = Store.uniq();
            c.a = a.id;
            c.b = b.id;
            Store.Message m = new Store.Message();
            m.id = s.nextId();
            m.pcuid = c.pcuid;
            // The first message comes from b, so for a it is incoming; the first test later checks
            // that a's reply is stored with a's id.
            m.from = b.id;
            m.text = text;
            // The created time is now; a test can move it back (the second test subtracts 60000
            // ms) to make this chat the older one.
            m.created = Store.now();
            c.messages.add(m);
            // Chats are keyed by pcuid, which is also the key that push puts in its JSON to point
            // at this chat.
            s.chats.put(c.pcuid, c);
            return c;
        }
    }

    /** What a push for a private message hands on to the screens. */
    private static void push(Store.Chat c, Store.Member from, String text) throws Exception {
        // The message id is built from the text's hash, so two pushes with different texts usually
        // get different ids, for example "Are you there?" and "Hello again" in the same chat.
        JSONObject message = new JSONObject().put("pcuid", c.pcuid).put("message_id", "p" + text.hashCode()).put("member_id", from.id)
                .put("member_uniqid", from.uniq).put("username", from.username).put("avatar", "").put("text_message", text);
        // The JSON is sent as a string extra named "message" on the intent action that the chat
        // screens receive.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcast(new Intent("com.selronex.android.PrivateMessageActivity.UPDATE").putExtra("message", message.toString()));
        // Callers assert right after push without AppRun.until, so the app's queued work must be
        // settled here first.
        AppRun.settle();
    }

    private static Activity profileTab(Store.Member m) {
        // Signs the member in on the main screen and returns the activity behind its Profile tab.
        return AppRun.tab(AppRun.startMain(m.username), R.id.tab_profile, "profile");
    }

    @Test
    public void theConversationsOpenAChatThatReadsAndSends() {
        Store.Member[] pair = friends("reader", "writer");
        Store.Chat c = chat(pair[0], pair[1], "Coffee tomorrow?");
        profileTab(pair[0]).findViewById(R.id.action_button_menu).performClick();
        PrivateMessageListActivity conversations = AppRun.startNext();
        ListView list = conversations.findViewById(R.id.listview_top);
        // Index 0 means the seeded conversation is the first row of the list.
        AppRun.until("the conversation", () -> AppRun.rowWith(list, "Coffee tomorrow?") == 0);
        // Tapping a row's duration view should show a dialog whose message is the full date of
        // that conversation's message.
        AppRun.row(list, 0).findViewById(R.id.duration).performClick();
        assertEquals(Store.fullDate(c.messages.get(0).created), AppRun.dialogMessage());

        AppRun.row(list, 0).performClick();
        PrivateMessageActivity chat = AppRun.startNext();
        ListView messages = chat.findViewById(R.id.chat_listview);
        AppRun.until("the chat", () -> AppRun.rowWith(messages, "Coffee tomorrow?") == 0);
        AppRun.type(chat, R.id.layout_comment_thread_edittext, "Yes, at ten");
        chat.findViewById(R.id.layout_comment_thread_button_send).performClick();
        // The size check shows that the send reached the store, and row 1 puts the reply under the
        // first message.
        AppRun.until("the reply", () -> c.messages.size() == 2 && AppRun.rowWith(messages, "Yes, at ten") == 1);
        assertEquals(pair[0].id, c.messages.get(1).from);
    }

    @Test
    public void aPushShowsInTheOpenChatAndMovesItsConversationUp() throws Exception {
        Store.Member[] pair = friends("busy", "early");
        Store.Member late = AppRun.newMember("late");
        StubServer.store().following(pair[0].id).add(late.id);
        StubServer.store().following(late.id).add(pair[0].id);
        Store.Chat old = chat(pair[0], pair[1], "An old message");
        // Moving the old chat's message back one minute makes the chat with late the newer one, so
        // it sorts first and the old chat sits at row 1.
        old.messages.get(0).created -= 60000;
        chat(pair[0], late, "A newer message");
        profileTab(pair[0]).findViewById(R.id.action_button_menu).performClick();
        ListView list = AppRun.startNext().findViewById(R.id.listview_top);
        AppRun.until("the conversations", () -> AppRun.rowWith(list, "An old message") == 1);

        // The push lands in the old chat, which moves it to row 0 with the pushed text showing.
        push(old, pair[1], "Are you there?");
        assertEquals(0, AppRun.rowWith(list, "Are you there?"));

        // Row 0 is now the old chat, so this opens the chat that the next push goes to.
        AppRun.row(list, 0).performClick();
        PrivateMessageActivity chat = AppRun.startNext();
        ListView messages = chat.findViewById(R.id.chat_listview);
        AppRun.until("the chat", () -> AppRun.rowWith(messages, "An old message") == 0);
        push(old, pair[1], "Hello again");
        // While the chat is open, the pushed text is added below the existing message, at an index
        // above 0.
        assertTrue(AppRun.rowWith(messages, "Hello again") > 0);
    }

    @Test
    public void theFriendsPickerListsFriendsAndSendsThePicked() {
        Store.Member[] pair = friends("poster", "pal");
        AppRun.startMain(pair[0].username);
        List<String> picked = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Collects the ids that the picker broadcasts under the "users" extra.
                picked.addAll(intent.getStringArrayListExtra("users"));
            }
        };
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, new IntentFilter("friendsSelectedBroadcast"));
        // The picker starts with the users extra already holding "all_friends"; the company id and
        // uniq come from company "1" in the store.
        Intent intent = AppRun.intent(FriendsListViewActivity.class).putExtra("action", "add")
                .putExtra("type", "review").putExtra("users", new ArrayList<>(Arrays.asList("all_friends")))
                .putExtra("revid", "").putExtra("comp_id", "1").putExtra("uniqID", StubServer.store().companies.get("1").uniq);
        FriendsListViewActivity picker = AppRun.start(intent);
        ListView list = picker.findViewById(R.id.listview);
        AppRun.until("the friends", () -> AppRun.rowWith(list, pair[1].username) == 1);
        // Row 0 is the all-friends entry and row 1 is the friend, as the wait above expects.
        assertTrue(AppRun.text(AppRun.row(list, 0)).contains(picker.getString(R.string.all_friends)));
        AppRun.row(list, 1).performClick();
        picker.findViewById(R.id.action_button_warp).performClick();
        AppRun.settle();
        // The receiver is unregistered before the asserts, so it does not outlive the test even
        // when an assert fails.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        // Only the picked friend's id is broadcast; the "all_friends" entry passed in does not
        // appear.
        assertEquals(Arrays.asList(pair[1].id), picked);
        assertTrue(picker.isFinishing());
    }

    @Test
    public void findFriendsFromTheEmptyFollowingFeedSearchesAndFollows() {
        // A new member who follows no one gets an empty following feed, which offers the
        // find-friends button.
        Store.Member loner = AppRun.newMember("loner");
        TabLatestActivity feed = AppRun.tab(AppRun.startMain(loner.username), R.id.tab_activity, "latest");
        View following = AppRun.fragment(feed, FollowingPostFragment.class).getView();
        AppRun.until("the empty following feed", () -> following.findViewById(R.id.no_item_be_first).isShown());
        following.findViewById(R.id.empty_state_view_button_2).performClick();
        SearchUserActivity search = AppRun.startNext();
        AppRun.type(search, R.id.row_search_edit_text, "omar");
        ListView results = search.findViewById(R.id.listview_result);
        // The search for "omar" should list that member in the first result row.
        AppRun.until("the results", () -> AppRun.rowWith(results, "omar") == 0);
        AppRun.row(results, 0).findViewById(R.id.follow).performClick();
        // The follow counts as done once the store records the link from loner to the member found
        // by that username.
        AppRun.until("the follow", () -> StubServer.store().follows(loner.id, StubServer.store().byUsername("omar").id));
    }
}
