package com.selronex.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selronex.android.activity.MainActivity;
import com.selronex.android.tabs.TabGroupActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Store;
import stubserver.StubServer;

/** Steps the account and settings tests share: the screens a user walks to, and dialogs' text. */
public final class AccountRun {

    private AccountRun() {
    }

    /** A member only this test uses (password: name + "1234"). */
    public static Store.Member newMember(String name) {
        return StubServer.store().newMember(name + "@mail.example", name, name + "1234");
    }

    /** An activity (a follow) the member has not seen yet, which the profile badge counts. */
    public static void unseenActivity(Store.Member to, Store.Member from) {
        Store.Event e = new Store.Event();
        e.id = StubServer.store().nextId();
        e.actor = from.id;
        e.type = "follow";
        e.to = to.id;
        e.created = Store.now();
        StubServer.store().events.add(e);
    }

    /** Starts the launcher as AppRun.startMain does, keeping its controller (to hand it new intents). */
    public static ActivityController<MainActivity> startMain() {
        AppRun.serve();
        Intent launch = new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        AppRun.settle();
        return main;
    }

    /** The activity a tab of the running MainActivity shows now. */
    public static Activity tab(MainActivity main, String tag) {
        return ((TabGroupActivity) main.getLocalActivityManager().getActivity(tag)).getCurrentActivity();
    }

    /** A guest on the tabs taps "add a business" in the FAB menu, which asks for a login. */
    public static LoginActivity loginScreen() {
        AppRun.serve();
        AppRun.returningGuest();
        MainActivity main = (MainActivity) AppRun.startMain();
        main.findViewById(R.id.fab_action_button).performClick();
        main.findViewById(R.id.menu_item_add_biz).performClick();
        return (LoginActivity) AppRun.startNext();
    }

    /** Profile tab, then its "more" button: the settings screen. */
    public static MoreTabActivity settings(MainActivity main) {
        main.findViewById(R.id.tab_profile).performClick();
        AppRun.settle();
        tab(main, "profile").findViewById(R.id.action_button).performClick();
        return (MoreTabActivity) AppRun.startNext();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The message of the dialog shown last, "" when none is showing. */
    public static String dialogMessage() {
        Dialog d = dialog();
        if (d == null || !d.isShowing()) return "";
        TextView message = d.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** The first view of a type under root (e.g. a dialog's text field). */
    public static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    public static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
