/*
 * Covers ordering and delivery addresses, with PostedWebView and NamedPlaceGeocoder installed as
 * Robolectric shadows. The first test follows the list of businesses that take orders to an order
 * page and checks the URL and body posted to its web view. The address tests work on
 * MyAddressActivity, whose pages sit in fragmentStack. The top, list and type helpers always act
 * on the view of the last fragment there, which is why steps call AppRun.settle after a click
 * changes the page. Results are checked both on screen and on the stub server's Store.
 */
package com.selronex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selronex.android.AppRun;
import com.selronex.android.NamedPlaceGeocoder;
import com.selronex.android.OrderWebviewActivity;
import com.selronex.android.PhotoFragment;
import com.selronex.android.PostedWebView;
import com.selronex.android.R;
import com.selronex.android.RewardsRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.Store;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PostedWebView.class, NamedPlaceGeocoder.class})
public class OrdersTest {

    @Test
    public void businessesThatTakeOrdersOpenTheirOrderPage() {
        Store.Member m = RewardsRun.signIn();
        CompanyListOrdersActivity orders = AppRun.start(AppRun.intent(CompanyListOrdersActivity.class));
        AppRun.row((ListView) orders.findViewById(R.id.listview_top), "Gulf Grill House").performClick();
        OrderWebviewActivity order = AppRun.startNext();
        assertEquals("1", order.getIntent().getStringExtra("comp_id"));
        assertEquals(order.getString(R.string.make_your_selection), ((TextView) order.findViewById(R.id.action_bar_textview_title)).getText().toString());
        PostedWebView page = PostedWebView.of((WebView) order.findViewById(R.id.webview));
        assertEquals(PhotoFragment.ENDPOINT + "order/menu?comp_id=1", page.postedUrl);
        // The body is compared as one string: useruid and uid both carry the member's uniq, t
        // carries the key, then email, lang=en and country_code=bh. Any change in field order or
        // value breaks the comparison.
        assertEquals("useruid=" + m.uniq + "&uid=" + m.uniq + "&t=" + m.key + "&email=" + m.email + "&lang=en&country_code=bh", page.postedData);
    }

    private static View top(MyAddressActivity a, int id) {
        // findViewById gives null when the top page has no view with that id, and list waits on
        // exactly that turning non-null.
        return a.fragmentStack.lastElement().getView().findViewById(id);
    }

    /** The list of addresses, once it is the screen's top page. */
    private static ListView list(MyAddressActivity a) {
        AppRun.until("the address list", () -> top(a, R.id.listview_top) != null);
        return (ListView) top(a, R.id.listview_top);
    }

    private static void type(MyAddressActivity a, int id, String text) {
        ((EditText) top(a, id)).setText(text);
    }

    @Test
    public void addADeliveryAddressFromTheOrderPage() {
        Store.Member m = RewardsRun.signIn();
        OrderWebviewActivity order = AppRun.start(AppRun.intent(OrderWebviewActivity.class).putExtra("comp_id", "1"));
        PostedWebView.tap((WebView) order.findViewById(R.id.webview), "selronex://address");
        MyAddressActivity addresses = AppRun.startNext();
        assertEquals("order", addresses.getIntent().getStringExtra("source"));
        // The empty-state layout must show before the add button is used, since the member has no
        // address yet.
        AppRun.until("no address yet", () -> top(addresses, R.id.layout_empty_state).isShown());
        top(addresses, R.id.action_button).performClick();
        AppRun.settle();
        type(addresses, R.id.address_title_et, "Home");
        type(addresses, R.id.phone_et, "33445566");
        type(addresses, R.id.area_et, "Adliya");
        type(addresses, R.id.block_et, "338");
        top(addresses, R.id.action_button_warp).performClick();
        AppRun.row(list(addresses), "Home");
        Store.Address a = null;
        // The loop keeps this member's last address from the store. A single concatenated
        // assertion then checks title, phone, area and block together.
        for (Store.Address x : StubServer.store().addresses.values()) if (x.memberId.equals(m.id)) a = x;
        assertEquals("Home 33445566 Adliya 338", a.title + " " + a.phone + " " + a.area + " " + a.block);
    }

    @Test
    public void editAnAddressThenOnTheMapThenDeleteIt() {
        Store.Member m = RewardsRun.signIn();
        Store.Address a = new Store.Address();
        // Building and inserting the address while holding the store's monitor keeps any thread
        // that synchronizes on the store from seeing a half-filled entry.
        synchronized (StubServer.store()) {
            a.uid = Store.uniq();
            a.memberId = m.id;
            a.title = "Office";
            a.phone = "17001700";
            a.area = "Seef";
            a.lat = 26.1;
            a.lng = 50.6;
            StubServer.store().addresses.put(a.uid, a);
        }
        MyAddressActivity addresses = AppRun.start(AppRun.intent(MyAddressActivity.class).putExtra("source", "order"));
        AppRun.row(list(addresses), "Office").findViewById(R.id.edit_button).performClick();
        AppRun.settle();
        type(addresses, R.id.phone_et, "17001701");
        top(addresses, R.id.action_button_warp).performClick();
        // The test holds the same Address object that the store holds, so it can wait on its field
        // directly. The coordinates 26.1 and 50.6 must survive an edit that changed only the
        // phone.
        AppRun.until("the phone saved", () -> a.phone.equals("17001701"));
        assertEquals("26.1 50.6", a.lat + " " + a.lng);

        AppRun.row(list(addresses), "Office").findViewById(R.id.edit_button).performClick();
        AppRun.settle();
        assertEquals("17001701", ((EditText) top(addresses, R.id.phone_et)).getText().toString());
        // The map button opens a page whose action button must already be enabled. Confirming it
        // fills the street with "Road 383, Manama", and saving then sets area to "Manama" and lat
        // to AppRun.LAT.
        top(addresses, R.id.address_map_button).performClick();
        AppRun.settle();
        View next = top(addresses, R.id.action_button);
        assertTrue(next.isEnabled());
        next.performClick();
        AppRun.confirm();
        AppRun.until("the picked place", () -> top(addresses, R.id.street_et) != null
                && ((EditText) top(addresses, R.id.street_et)).getText().toString().equals("Road 383, Manama"));
        top(addresses, R.id.action_button_warp).performClick();
        AppRun.until("saved", () -> a.area.equals("Manama"));
        assertEquals("Office", a.title);
        // A double comparison needs a tolerance, so 1e-6 is allowed.
        assertEquals(AppRun.LAT, a.lat, 1e-6);

        AppRun.row(list(addresses), "Office").findViewById(R.id.delete_button).performClick();
        AppRun.confirm();
        // Deletion is checked twice: first the store loses the address, then the screen falls back
        // to its empty state.
        AppRun.until("deleted", () -> !StubServer.store().addresses.containsKey(a.uid));
        AppRun.until("empty", () -> top(addresses, R.id.layout_empty_state).isShown());
    }
}
