package com.selronex.android;

import com.selronex.android.activity.MainActivity;

import org.robolectric.RuntimeEnvironment;

/** Steps the account and settings tests share: the screens a user walks to, and the app's strings. */
public final class AccountRun {

    private AccountRun() {
    }

    /** A guest on the tabs taps "add a business" in the FAB menu, which asks for a login. */
    public static LoginActivity loginScreen() {
        MainActivity main = AppRun.startMain(null);
        main.findViewById(R.id.fab_action_button).performClick();
        main.findViewById(R.id.menu_item_add_biz).performClick();
        return AppRun.startNext();
    }

    /** Profile tab, then its "more" button: the settings screen. */
    public static MoreTabActivity settings(MainActivity main) {
        AppRun.tab(main, R.id.tab_profile, "profile").findViewById(R.id.action_button).performClick();
        return AppRun.startNext();
    }

    public static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
