package com.selronex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AddCompanyTest {

    /** Starts the wizard as the search tab's "suggest a business" does. */
    private static AddCompanyActivity wizard(String name) {
        return BizRun.start(AddCompanyActivity.class, new Intent(RuntimeEnvironment.getApplication(), AddCompanyActivity.class)
                .putExtra("coName", name).putExtra("source", "main"));
    }

    private static void tap(AddCompanyActivity wizard, int id) {
        wizard.findViewById(id).performClick();
        AppRun.settle();
    }

    private static void tapRow(ListView list, String text) {
        String[] rows = BizRun.rowsText(list).split("\n");
        for (int i = 0; i < rows.length; i++)
            if (rows[i].trim().equals(text)) {
                BizRun.row(list, i).performClick();
                AppRun.settle();
                return;
            }
        throw new AssertionError("no row " + text);
    }

    private static Store.Company added(String name) {
        synchronized (StubServer.store()) {
            for (Store.Company c : StubServer.store().companies.values()) if (c.name.equals(name)) return c;
        }
        return null;
    }

    @Test
    public void aBusinessIsAddedThroughItsSteps() {
        Store.Member m = BizRun.newMember("g2adder");
        BizRun.startMain(m.username);
        AddCompanyActivity wizard = wizard("G2 Bakery");
        assertEquals("G2 Bakery", ((EditText) wizard.findViewById(R.id.editText)).getText().toString());
        tap(wizard, R.id.action_button);

        MapView map = wizard.findViewById(R.id.mapview);
        AppRun.until("the map", () -> map != null && wizard.findViewById(R.id.action_button).isEnabled());
        tap(wizard, R.id.action_button);

        ((EditText) wizard.findViewById(R.id.fragment_map_address1)).setText("Road 2410, Block 324");
        ((EditText) wizard.findViewById(R.id.fragment_map_city)).setText("Juffair");
        tap(wizard, R.id.action_button);

        assertEquals("G2 Bakery", ((TextView) wizard.findViewById(R.id.add_company_name_tv)).getText().toString());
        assertEquals("Road 2410, Block 324, Juffair", ((TextView) wizard.findViewById(R.id.add_company_address_tv)).getText().toString());
        tap(wizard, R.id.add_company_category_tv);
        ListView categories = wizard.findViewById(R.id.fragment_select_category_listview);
        AppRun.until("the categories", () -> BizRun.rowsText(categories).contains("Restaurants"));
        tapRow(categories, "Restaurants");
        ListView restaurants = wizard.findViewById(R.id.fragment_select_category_listview);
        AppRun.until("the sub-categories", () -> BizRun.rowsText(restaurants).contains("Seafood"));
        tapRow(restaurants, "Seafood");
        assertEquals("Seafood", ((TextView) wizard.findViewById(R.id.add_company_category_tv)).getText().toString());

        ((EditText) wizard.findViewById(R.id.add_company_phone_et)).setText("33445566");
        ((EditText) wizard.findViewById(R.id.add_company_website_et)).setText("g2bakery.example");
        tap(wizard, R.id.action_button_warp);
        AppRun.until("the business added", () -> added("G2 Bakery") != null && wizard.isFinishing());
        Store.Company c = added("G2 Bakery");
        assertEquals("[13]", c.cats.toString());
        assertEquals(m.id, c.addedBy);
        assertEquals(AppRun.LAT, c.lat, 1e-6);
        assertEquals(AppRun.LNG, c.lng, 1e-6);
        assertEquals("Road 2410, Block 324, Juffair", c.address);
        assertTrue(c.tel.endsWith("33445566"));
        assertEquals("g2bakery.example", c.web);
        assertEquals(wizard.getString(R.string.add_company_added), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theMapStepAsksForLocationAndTellsWhenItIsRefused() {
        BizRun.startMain("sara");
        AddCompanyActivity wizard = wizard("G2 Denied");
        tap(wizard, R.id.action_button);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tap(wizard, R.id.current_location);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        ShadowActivity.PermissionsRequest asked = shadowOf(wizard).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        wizard.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("To view nearby places Selronex needs location permission", ShadowToast.getTextOfLatestToast());
    }
}
