/*
 * An ImageView whose measured height always equals its measured width, and which ignores layout
 * requests.
 */
package com.selronex.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {

    public SquareImageView(Context context){
          super(context);
 }

    public SquareImageView(Context context, android.util.AttributeSet attrs){
            super(context, attrs);
  }

    public SquareImageView(Context context, android.util.AttributeSet attrs, int defStyle){
         super(context, attrs, defStyle);
  }

    /**
     * Ignoring layout requests means content changes never trigger a new layout pass.
     */
    @Override
    public void requestLayout() {} //layout requests are ignored

    @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
              int height;
              int width;
              // The superclass measures first so the width respects the parent's spec.
              super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                width = getMeasuredWidth();
                height = width; //force square
               setMeasuredDimension(width, height);
  }
   }
