/*
 * Replacement for PagerSlidingTabStrip (com.astuetz; served only against the old support
 * library): a HorizontalScrollView whose one child is a LinearLayout of TextView tabs, one per page
 * of the androidx ViewPager bound with setViewPager, titled by the adapter's page titles. A tap on
 * a tab shows its page; an underline in the text colour follows the pager, which the strip keeps
 * in view. The pager's page changes are passed on to the listener set with setOnPageChangeListener.
 * Built in code, no custom attributes; the app styles it before binding the pager.
 */
package com.astuetz;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class PagerSlidingTabStrip extends HorizontalScrollView {
    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint();
    private ViewPager pager;
    private ViewPager.OnPageChangeListener delegatePageListener;
    private int currentPosition;
    private float currentPositionOffset;
    private int textColor = 0xFF666666;
    private boolean shouldExpand;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                currentPosition = position;
                currentPositionOffset = positionOffset;
                scrollToTab(position, positionOffset);
                invalidate();
                if (delegatePageListener != null) {
                    delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (delegatePageListener != null) {
                    delegatePageListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    scrollToTab(PagerSlidingTabStrip.this.pager.getCurrentItem(), 0);
                }
                if (delegatePageListener != null) {
                    delegatePageListener.onPageScrollStateChanged(state);
                }
            }
        });
        addTabs();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        delegatePageListener = listener;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setShouldExpand(boolean shouldExpand) {
        this.shouldExpand = shouldExpand;
    }

    private void addTabs() {
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setPadding(padding, 0, padding, 0);
            tab.setTextColor(textColor);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            tabsContainer.addView(tab, shouldExpand ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        currentPosition = pager.getCurrentItem();
    }

    /** Scrolls so that the tab at position, moved on by offset of its width, stays in view. */
    private void scrollToTab(int position, float offset) {
        View tab = tabsContainer.getChildAt(position);
        if (tab != null) {
            scrollTo(Math.max(0, tab.getLeft() + (int) (offset * tab.getWidth()) - (int) (52 * getResources().getDisplayMetrics().density)), 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View tab = tabsContainer.getChildAt(currentPosition);
        if (tab == null) {
            return;
        }
        float left = tab.getLeft(), right = tab.getRight();
        View next = tabsContainer.getChildAt(currentPosition + 1);
        if (next != null && currentPositionOffset > 0) {
            left += currentPositionOffset * (next.getLeft() - left);
            right += currentPositionOffset * (next.getRight() - right);
        }
        indicatorPaint.setColor(textColor);
        canvas.drawRect(left, getHeight() - 3 * getResources().getDisplayMetrics().density, right, getHeight(), indicatorPaint);
    }
}
