package com.selronex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selronex.android.R;

/**
 * Covers its area while a screen has nothing to show yet: a spinner while loading, or a message
 * with a button when there is no network (the button retries) or no location (the button leads
 * to turning it on). It builds its own children; put it empty in a layout.
 */
public class StatefulView extends FrameLayout {

    private ProgressBar progressBar;
    private LinearLayout messageContainer;
    private TextView messageText;
    private Button actionButton;

    public StatefulView(Context context) {
        super(context);
        init(context);
    }

    public StatefulView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setBackgroundColor(getResources().getColor(R.color.white));
        // Touches stop here, so the screen underneath cannot be used while it is covered.
        setClickable(true);

        progressBar = new ProgressBar(context);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        messageContainer = new LinearLayout(context);
        messageContainer.setOrientation(LinearLayout.VERTICAL);
        messageContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        messageContainer.setPadding(padding, padding, padding, padding);

        messageText = new TextView(context);
        messageText.setGravity(Gravity.CENTER);
        messageText.setTextColor(getResources().getColor(R.color.grey_6));
        messageContainer.addView(messageText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        actionButton = new Button(context);
        actionButton.setId(R.id.stateful_view_button);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        buttonParams.topMargin = padding / 2;
        messageContainer.addView(actionButton, buttonParams);

        addView(messageContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        messageContainer.setVisibility(GONE);
    }

    public void showLoading() {
        messageContainer.setVisibility(GONE);
        progressBar.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
    }

    /** No network: the button calls retry. */
    public void showNoNetwork(View.OnClickListener retry) {
        showMessage(R.string.no_network, R.string.stateful_retry, retry);
    }

    /** No location: the button calls action, which offers the location settings. */
    public void showNoGPS(View.OnClickListener action) {
        showMessage(R.string.location_not_available, R.string.enable_location, action);
    }

    public void hide() {
        setVisibility(GONE);
    }

    private void showMessage(int message, int button, View.OnClickListener listener) {
        progressBar.setVisibility(GONE);
        messageText.setText(message);
        actionButton.setText(button);
        actionButton.setOnClickListener(listener);
        messageContainer.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
    }
}
