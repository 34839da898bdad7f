/*
 * Robolectric tests of MyFirebaseMessagingService acting on a running MainActivity. Incoming data
 * messages update the static counters totalActivities and totalPrivateMessages and the profile
 * badge, and a company-activity message also posts a notification. That notification's content
 * intent, when handed to MainActivity, opens the business. A new token is sent to the server and
 * stored on the member, and registration flags are written to the "userIDS" shared preferences.
 */
package com.selronex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.selronex.android.activity.CompanyActivity;
import com.selronex.android.activity.MainActivity;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.Store;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static Map<String, String> data(String... pairs) {
        Map<String, String> data = new HashMap<>();
        // Reads the arguments as key, value pairs, so data("a", "b") maps a to b.
        for (int i = 0; i < pairs.length; i += 2) data.put(pairs[i], pairs[i + 1]);
        return data;
    }

    @Test
    public void aPushCountsOnTheBadgesAndItsNotificationOpensTheBusiness() {
        AppRun.serve();
        Store.Member m = AppRun.newMember("pushed");
        Store.Member omar = StubServer.store().byUsername("omar");
        // A follow event from a seeded member gives the new member one activity, so the first wait
        // expects the counts "1" and "0".
        StubServer.store().event(omar.id, "follow", m.id, null, null);
        AppRun.returningMember("pushed");
        ActivityController<MainActivity> main = AppRun.launch();
        AppRun.until("counts", () -> "1".equals(MainActivity.totalActivities) && "0".equals(MainActivity.totalPrivateMessages));
        // The badge views are looked up in the profile tab's decor view.
        View profile = AppRun.tab(main.get(), R.id.tab_profile, "profile").getWindow().getDecorView();
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);

        // a private message: its data goes to the chat screens as JSON, which find pcuid in it
        service.onMessageReceived(new RemoteMessage(data("location", "private_message", "push_type", "private_message",
                "member_id", omar.id, "pcuid", "chat1"), "omar", "Hi!"));
        AppRun.settle();
        // (MainActivity instances left by earlier tests keep their receivers and count too)
        assertTrue(Integer.parseInt(MainActivity.totalPrivateMessages) > 0);
        TextView messages = AppRun.find(profile, R.id.action_button_menu_badge1);
        assertEquals(View.VISIBLE, messages.getVisibility());
        // The messages badge shows the same number as the static counter.
        assertEquals(MainActivity.totalPrivateMessages, messages.getText().toString());

        // The first company in the store map is the business the offer push points at.
        Store.Company grill = StubServer.store().companies.values().iterator().next();
        service.onMessageReceived(new RemoteMessage(data("location", "company_activity", "push_type", "company_activity",
                "cid", grill.id, "cuid", grill.uniq, "comp_name", grill.name,
                "body_image", StubServer.store().url("offer.png")), "New offer", "Half price today"));
        AppRun.settle();
        assertTrue(Integer.parseInt(MainActivity.totalActivities) > 1);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under R.string.push_company_profile_message, the id this
        // kind of push is posted with.
        Notification shown = shadowOf(nm).getNotification(R.string.push_company_profile_message);
        assertEquals("New offer", shown.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(shown.extras.get(Notification.EXTRA_PICTURE));

        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        // The notification's saved intent is delivered to the running MainActivity as a new
        // intent, which should start CompanyActivity with the cid and cuid from the push.
        main.newIntent(tap);
        Intent company = AppRun.started(CompanyActivity.class);
        assertEquals(grill.id, company.getStringExtra("comp_id"));
        assertEquals(grill.uniq, company.getStringExtra("uniqid"));
    }

    @Test
    public void aNewPushTokenRegistersTheMembersDevice() {
        AppRun.serve();
        Store.Member m = AppRun.newMember("device");
        AppRun.returningMember("device");
        // The new token should be sent to the server for the signed-in member, where it is stored
        // as that member's device.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-5");
        AppRun.until("registered", () -> "token-5".equals(m.device));
        Context app = RuntimeEnvironment.getApplication();
        // The "userIDS" preferences should end with registered_for_push set to true, udid set to
        // the token, and first_time set to true.
        AppRun.until("flags", () -> app.getSharedPreferences("userIDS", Context.MODE_PRIVATE)
                .getBoolean("registered_for_push", false));
        assertEquals("token-5", app.getSharedPreferences("userIDS", Context.MODE_PRIVATE).getString("udid", ""));
        assertTrue(app.getSharedPreferences("userIDS", Context.MODE_PRIVATE).getBoolean("first_time", false));
    }
}
