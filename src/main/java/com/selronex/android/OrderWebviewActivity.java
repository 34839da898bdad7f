package com.selronex.android;

import android.os.Bundle;

/**
 * The online-order pages: a business's order page when a comp_id is given, the order list
 * without it. They are shown as SimpleWebviewActivity shows its "online_order" page, posted with
 * the member's identity.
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
}
