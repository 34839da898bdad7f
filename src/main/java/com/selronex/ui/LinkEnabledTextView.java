package com.selronex.ui;

import android.content.Context;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A text whose links (the @mention, #hashtag and name spans its owner sets) take their own taps:
 * a tap on a link runs only that link, and a tap elsewhere on the text is the view's own click.
 */
public class LinkEnabledTextView extends TextView {

    public LinkEnabledTextView(Context context) {
        super(context);
    }

    public LinkEnabledTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ClickableSpan link = linkAt(event);
        if (link == null) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            link.onClick(this);
        }
        return true;
    }

    private ClickableSpan linkAt(MotionEvent event) {
        Layout layout = getLayout();
        if (!(getText() instanceof Spanned) || layout == null) {
            return null;
        }
        int x = (int) event.getX() - getTotalPaddingLeft() + getScrollX();
        int y = (int) event.getY() - getTotalPaddingTop() + getScrollY();
        int line = layout.getLineForVertical(y);
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
            return null;
        }
        int offset = layout.getOffsetForHorizontal(line, x);
        ClickableSpan[] links = ((Spanned) getText()).getSpans(offset, offset, ClickableSpan.class);
        return links.length > 0 ? links[0] : null;
    }
}
