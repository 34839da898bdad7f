package com.selronex.ui;

import android.view.View;

/**
 * Told which link of a text was tapped, by its text (such as "@name").
 */
public interface TextLinkClickListener {
    void onTextLinkClick(View textView, String clickedString);
}
