/*
 * Drives the floating action button menu of MainActivity under Robolectric. The pick helper opens
 * the menu, checks that the reveal layout is visible, then clicks one item. Each test then checks
 * which activity that item leads to. The check-in test denies both location permissions first, so
 * the item goes through a confirmation and a permission request. The test answers that request
 * itself before reading the started activity's "source" extra.
 */
package com.selronex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;

import com.selronex.android.AddCompanyActivity;
import com.selronex.android.AddPhotoCompanyListActivity;
import com.selronex.android.AppRun;
import com.selronex.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FabMenuTest {

    /**
     * The visibility assertion sits between the two clicks, so a menu that fails to open is
     * reported here rather than as a missing activity later.
     */
    private static void pick(MainActivity main, int item) {
        main.findViewById(R.id.fab_action_button).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.menu_reveal_layout).getVisibility());
        main.findViewById(item).performClick();
    }

    @Test
    public void theMenuOpensAndAMemberAddsABusinessFromIt() {
        pick(AppRun.startMain("sara"), R.id.menu_item_add_biz);
        AppRun.started(AddCompanyActivity.class);
    }

    @Test
    public void checkInWithoutLocationAsksForItFirst() {
        MainActivity main = AppRun.startMain("omar");
        // Fine and coarse location are both denied on the application's shadow before the click,
        // so the check-in path finds no location permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        pick(main, R.id.menu_item_check_in);
        AppRun.confirm();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf((Activity) main).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric records a permission request but does not answer it on its own, so the test
        // delivers the grant itself, with request code 1 and fine location granted.
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("add_checkin_menu_button", AppRun.started(AddPhotoCompanyListActivity.class).getStringExtra("source"));
    }
}
