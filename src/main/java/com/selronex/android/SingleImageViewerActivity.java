/*
 * Shows one large image full screen in a touch-zoomable view: the address comes from the
 * "image_large" Intent extra, and Glide loads it while a spinning circular placeholder is shown.
 */
package com.selronex.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.selronex.android.camera.TouchImageView;
import com.selronex.ui.CircularProgressBar;
import com.bumptech.glide.Glide;

public class SingleImageViewerActivity extends Activity {
    private String url = "";
    private TouchImageView single_image_view;
    private FrameLayout loader_container;
    private CircularProgressBar circularProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_image_viewer);
        single_image_view = (TouchImageView) this.findViewById(R.id.single_image_view);
        url = getIntent().getStringExtra("image_large");
        // A stroke width of 5 and a center radius of 30 size the spinner, and start() is needed
        // for it to animate while Glide loads.
        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(this);

        circularProgressDrawable.setStrokeWidth(5f);
        circularProgressDrawable.setCenterRadius(30f);
        circularProgressDrawable.start();
        Glide.with(this).load(url).placeholder(circularProgressDrawable).into(single_image_view);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
