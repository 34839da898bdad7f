/*
 * Robolectric tests of the add-business wizard. Each test starts the wizard through AppRun with a
 * name, as the search tab does. It then steps through the name, map and address steps by tapping
 * the action button, letting the main looper turn after each tap. Checks read either the wizard's
 * views or the companies stubs/server stored. A rotation, a back press during the address lookup
 * and a refused location permission are each tested on their own.
 */
package com.selronex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AddCompanyTest {

    /** Starts the wizard as the search tab's "suggest a business" does. */
    private static AddCompanyActivity wizard(String name) {
        // The name given here fills the first step's field, as the first test asserts.
        return AppRun.start(AppRun.intent(AddCompanyActivity.class).putExtra("coName", name).putExtra("source", "main"));
    }

    /**
     * Settling after each tap lets the requests the tap sent come back before the next view is
     * read.
     */
    private static void tap(AddCompanyActivity wizard, int id) {
        wizard.findViewById(id).performClick();
        AppRun.settle();
    }

    /**
     * The store is read under its own lock, the lock AppRun takes when it writes. The result is
     * null until the business arrives, so until can poll it.
     */
    private static Store.Company added(String name) {
        synchronized (StubServer.store()) {
            for (Store.Company c : StubServer.store().companies.values()) if (c.name.equals(name)) return c;
        }
        return null;
    }

    @Test
    public void aBusinessIsAddedThroughItsSteps() {
        // The server must be running before newMember writes to its store.
        AppRun.serve();
        Store.Member m = AppRun.newMember("adder");
        AppRun.startMain("adder");
        AddCompanyActivity wizard = wizard("Juffair Bakery");
        assertEquals("Juffair Bakery", ((EditText) wizard.findViewById(R.id.editText)).getText().toString());
        tap(wizard, R.id.action_button);

        MapView map = wizard.findViewById(R.id.mapview);
        // The map step enables the action button only later, so the test waits for it, for at most
        // AppRun's 10 s.
        AppRun.until("the map", () -> map != null && wizard.findViewById(R.id.action_button).isEnabled());
        tap(wizard, R.id.action_button);

        AppRun.type(wizard, R.id.fragment_map_address1, "Road 2410, Block 324");
        AppRun.type(wizard, R.id.fragment_map_city, "Juffair");
        tap(wizard, R.id.action_button);

        assertEquals("Juffair Bakery", ((TextView) wizard.findViewById(R.id.add_company_name_tv)).getText().toString());
        // The summary joins the address line and the city with ", ".
        assertEquals("Road 2410, Block 324, Juffair", ((TextView) wizard.findViewById(R.id.add_company_address_tv)).getText().toString());
        assertEquals("+973", ((TextView) wizard.findViewById(R.id.add_company_dial_code_tv)).getText().toString());
        tap(wizard, R.id.add_company_category_tv);
        // Picking "Restaurants" fills the same list with narrower categories. The "Seafood" picked
        // from it is then the category the summary shows.
        AppRun.row((ListView) wizard.findViewById(R.id.fragment_select_category_listview), "Restaurants").performClick();
        AppRun.settle();
        AppRun.row((ListView) wizard.findViewById(R.id.fragment_select_category_listview), "Seafood").performClick();
        AppRun.settle();
        assertEquals("Seafood", ((TextView) wizard.findViewById(R.id.add_company_category_tv)).getText().toString());

        AppRun.type(wizard, R.id.add_company_phone_et, "33445566");
        AppRun.type(wizard, R.id.add_company_website_et, "juffairbakery.example");
        // This button sends the business. The wait holds until the store has it and the wizard is
        // finishing.
        tap(wizard, R.id.action_button_warp);
        AppRun.until("the business added", () -> added("Juffair Bakery") != null && wizard.isFinishing());
        Store.Company c = added("Juffair Bakery");
        assertEquals("[13]", c.cats.toString());
        assertEquals(m.id, c.addedBy);
        // The stored point must match, within 1e-6 degrees, the fix that serve simulated.
        assertEquals(AppRun.LAT, c.lat, 1e-6);
        assertEquals(AppRun.LNG, c.lng, 1e-6);
        assertEquals("Road 2410, Block 324, Juffair", c.address);
        // Only the end is checked, so anything the app puts before the typed digits passes.
        assertTrue(c.tel.endsWith("33445566"));
        assertEquals("juffairbakery.example", c.web);
        assertEquals(wizard.getString(R.string.add_company_added), ShadowToast.getTextOfLatestToast());
    }

    /** The wizard at its address step, past the name and the map. */
    private static AddCompanyActivity atTheAddressStep(String name) {
        AppRun.startMain("sara");
        AddCompanyActivity wizard = wizard(name);
        tap(wizard, R.id.action_button);
        AppRun.until("the map", () -> wizard.findViewById(R.id.mapview) != null && wizard.findViewById(R.id.action_button).isEnabled());
        tap(wizard, R.id.action_button);
        return wizard;
    }

    @Test
    public void theAnswersOutliveARotation() {
        AddCompanyActivity wizard = atTheAddressStep("Isa Town Optics");
        AppRun.type(wizard, R.id.fragment_map_address1, "Road 1, Block 805");
        AppRun.type(wizard, R.id.fragment_map_city, "Isa Town");
        tap(wizard, R.id.action_button);
        // lastStarted holds the wizard's controller, because wizard() went through AppRun.start.
        // Recreating it tears the wizard down and rebuilds it as a rotation does, so the answers
        // must come back from saved state.
        AppRun.lastStarted.recreate();
        AppRun.settle();
        // The old instance is gone, so views are read from the new activity.
        Activity rotated = AppRun.lastStarted.get();
        assertEquals("Isa Town Optics", ((TextView) rotated.findViewById(R.id.add_company_name_tv)).getText().toString());
        assertEquals("Road 1, Block 805, Isa Town", ((TextView) rotated.findViewById(R.id.add_company_address_tv)).getText().toString());
    }

    @Test
    public void goingBackBeforeTheAddressLookupEndsIsSafe() {
        AddCompanyActivity wizard = atTheAddressStep("Hamad Town Florist");
        // This starts the address lookup. Going back at once lets its reply arrive after the step
        // is left. The test passes if nothing throws and the action button is enabled again.
        wizard.findViewById(R.id.fragment_map_fill_address_button).performClick();
        wizard.onBackPressed();
        wizard.getSupportFragmentManager().executePendingTransactions();
        AppRun.settle();
        assertTrue(wizard.findViewById(R.id.action_button).isEnabled());
    }

    @Test
    public void theMapStepAsksForLocationAndTellsWhenItIsRefused() {
        AppRun.startMain("sara");
        AddCompanyActivity wizard = wizard("Sitra Bakery");
        tap(wizard, R.id.action_button);
        // startMain granted this permission, so it is revoked here to make the current-location
        // tap ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tap(wizard, R.id.current_location);
        // The app shows a dialog before it asks, and its positive button goes on to the request.
        AppRun.confirm();
        ShadowActivity.PermissionsRequest asked = shadowOf(wizard).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        // The request the wizard recorded is answered with a denial by hand, which must show the
        // explaining toast.
        wizard.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("To view nearby places Selronex needs location permission", ShadowToast.getTextOfLatestToast());
    }
}
