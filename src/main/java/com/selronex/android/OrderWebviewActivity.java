package com.selronex.android;

import android.content.Intent;
import android.os.Bundle;

import com.selronex.android.activity.MyAddressActivity;

/**
 * The online-order pages: a business's order page when a comp_id is given, the order list
 * without it. They are shown as SimpleWebviewActivity shows its "online_order" page, posted with
 * the member's identity. The pages' selronex://address link opens the saved delivery addresses.
 */
public class OrderWebviewActivity extends SimpleWebviewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String comp_id = getIntent().getStringExtra("comp_id");
        if (comp_id != null && !comp_id.equals("")) {
            getIntent().putExtra("url", PhotoFragment.ENDPOINT + "order/menu?comp_id=" + comp_id);
        } else {
            getIntent().putExtra("url", PhotoFragment.ENDPOINT + "order/list");
        }
        getIntent().putExtra("action", "online_order");
        getIntent().putExtra("post_data", "1");
        super.onCreate(savedInstanceState);
    }

    /** SimpleWebviewActivity hands a page's selronex:// links on as ACTION_VIEW; the address link stays here. */
    @Override
    public void startActivity(Intent intent) {
        if (intent.getData() != null && intent.getData().toString().startsWith("selronex://address")) {
            intent = new Intent(this, MyAddressActivity.class).putExtra("source", "order");
        }
        super.startActivity(intent);
    }
}
