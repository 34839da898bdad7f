/*
 * Tests the account entry points of LoginActivity. These are a refused and then accepted password
 * login, email sign-up finished on the profile screen, Facebook sign-up, the forgotten-password
 * mail, and a first-time guest who skips signing in. Session results are read from MainActivity's
 * static fields and the userIDS preferences. Server effects are read from the stub Store. The
 * Facebook test supplies the Graph "me" answer through the facebook.me system property and clears
 * it in finally so later tests never see it.
 */
package com.selronex.android;

import static com.selronex.android.AppRun.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selronex.android.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Store;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void aWrongPasswordIsRefusedThenEmailAndPasswordLogIn() {
        LoginActivity login = AccountRun.loginScreen();
        type(login, R.id.username, "sara");
        type(login, R.id.password, "wrong");
        login.findViewById(R.id.login_button).performClick();
        // the screen shows its own text for any refusal; the server's message is never read
        AppRun.until("refusal", () -> AppRun.dialogMessage().equals(AccountRun.text(R.string.login_error_message)));
        // A refused login leaves the app in its guest session.
        assertTrue(MainActivity.guest);
        ShadowDialog.getLatestDialog().dismiss();

        // An email address is accepted in the username field in place of the username.
        type(login, R.id.username, "sara@mail.example");
        type(login, R.id.password, "sara1234");
        login.findViewById(R.id.login_button).performClick();
        // A successful login finishes the login screen.
        AppRun.until("login", login::isFinishing);
        Store.Member sara = StubServer.store().byUsername("sara");
        assertFalse(MainActivity.guest);
        assertEquals(sara.id, MainActivity.member_id);
        // The member's key is saved under "k" in the userIDS preferences.
        assertEquals(sara.key, login.getSharedPreferences("userIDS", Context.MODE_PRIVATE).getString("k", ""));
    }

    @Test
    public void signingUpByEmailGoesThroughTheProfileIntoAMemberSession() {
        LoginActivity login = AccountRun.loginScreen();
        login.findViewById(R.id.signup_tab_button).performClick();
        type(login, R.id.signup_email_tab, "nadia@mail.example");
        login.findViewById(R.id.signup_button_tab).performClick();

        EditProfileActivity edit = AppRun.startNext();
        // The email typed on the sign-up tab is carried into the profile form.
        assertEquals("nadia@mail.example", ((EditText) edit.findViewById(R.id.edit_profile_email)).getText().toString());
        type(edit, R.id.edit_profile_username, "nadia");
        type(edit, R.id.edit_profile_fname, "Nadia");
        type(edit, R.id.edit_profile_password, "secret99");
        edit.findViewById(R.id.action_button).performClick();
        AppRun.until("sign-up", edit::isFinishing);

        Store.Member m = StubServer.store().byUsername("nadia");
        assertEquals("nadia@mail.example", m.email);
        // The Store keeps the password exactly as typed.
        assertEquals("secret99", m.password);
        assertEquals("Nadia", m.fname);
        assertEquals(m.id, MainActivity.member_id);
        assertFalse(MainActivity.guest);
        // Finishing the sign-up also closes the login screen underneath.
        assertTrue("the sign-up closes the login screen", login.isFinishing());
    }

    @Test
    public void facebookSignUpTakesTheAccountsNamesAndNeedsNoPassword() throws Exception {
        LoginActivity login = AccountRun.loginScreen();
        // The fake Graph answer gives an id, both names and an email, with an empty picture.
        System.setProperty("facebook.me", new JSONObject().put("id", "fb77").put("first_name", "Huda")
                .put("last_name", "Saleh").put("email", "huda@fb.example").put("picture", "").toString());
        try {
            login.findViewById(R.id.authButton).performClick();
            // The Graph call ends by starting the profile screen, so the test waits for that
            // start.
            AppRun.until("Graph me", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        } finally {
            System.clearProperty("facebook.me");
        }
        EditProfileActivity edit = AppRun.startNext();
        assertEquals("Huda", ((TextView) edit.findViewById(R.id.edit_profile_fname)).getText().toString());
        // A Facebook account needs no password, so the field is hidden.
        assertEquals(View.GONE, edit.findViewById(R.id.edit_profile_password).getVisibility());
        type(edit, R.id.edit_profile_username, "huda");
        edit.findViewById(R.id.action_button).performClick();
        AppRun.until("sign-up", edit::isFinishing);

        Store.Member m = StubServer.store().byUsername("huda");
        // The Facebook id, the email and the last name come from the Graph answer, not from the
        // form.
        assertEquals("fb77", m.fbid);
        assertEquals("huda@fb.example", m.email);
        assertEquals("Saleh", m.lname);
        assertEquals(m.id, MainActivity.member_id);
    }

    @Test
    public void forgotPasswordMailsALinkAndShowsTheServersAnswer() {
        LoginActivity login = AccountRun.loginScreen();
        login.findViewById(R.id.forgot_password_link).performClick();
        // The forgot-password dialog's first EditText takes the address.
        AppRun.first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("omar@mail.example");
        AppRun.confirm();

        // The dialog then shows the server's answer, which names the address.
        AppRun.until("answer", () -> AppRun.dialogMessage().contains("omar@mail.example"));
        boolean mailed = false;
        // Any report addressed to omar with "Reset" in its subject counts as the mail. The |=
        // keeps a match once found.
        for (JSONObject r : StubServer.store().reports)
            mailed |= r.optString("to").equals("omar@mail.example") && r.optString("subject").contains("Reset");
        assertTrue(mailed);
    }

    @Test
    public void aFirstTimeGuestCanSignLaterAndStaysAGuest() {
        AppRun.serve();
        // Only the language preference is written before start, and no member is signed in.
        RuntimeEnvironment.getApplication().getSharedPreferences("userIDS", Context.MODE_PRIVATE).edit()
                .putString("lang", "en").commit();
        AppRun.startMain();
        LoginActivity login = AppRun.startNext();
        // Main opens the login screen marked as a first-time guest.
        assertTrue(login.getIntent().hasExtra("first_time_guest"));
        TextView skip = login.findViewById(R.id.skip_login_tv);
        assertEquals(AccountRun.text(R.string.i_will_sign_later), skip.getText().toString());
        skip.performClick();
        assertTrue(login.isFinishing());
        // Skipping sets the guest session, whose member_uniqID is "-2".
        AppRun.until("guest session", () -> "-2".equals(MainActivity.member_uniqID));
        assertTrue(MainActivity.guest);
    }
}
