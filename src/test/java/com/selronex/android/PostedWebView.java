package com.selronex.android;

import android.webkit.WebView;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView, which also keeps what a screen POSTs to a page (the framework's one drops it). */
@Implements(WebView.class)
public class PostedWebView extends ShadowWebView {

    public String postedUrl, postedData;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        postedUrl = url;
        postedData = new String(postData, StandardCharsets.UTF_8);
    }

    public static PostedWebView of(WebView view) {
        return Shadow.extract(view);
    }

    /** The page asks the app to open link, as a tap on it in the page does. */
    public static boolean tap(WebView view, String link) {
        return ((ShadowWebView) Shadow.extract(view)).getWebViewClient().shouldOverrideUrlLoading(view, link);
    }
}
