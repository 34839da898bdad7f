package com.selronex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * A search field that tells its listener about keys pressed while the keyboard is up, such as the
 * back key that closes the keyboard.
 */
public class SearchEditText extends EditText {

    public interface KeyImeChange {
        void onKeyIme(int keyCode, KeyEvent event);
    }

    private KeyImeChange keyImeChangeListener;

    public SearchEditText(Context context) {
        super(context);
    }

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setKeyImeChangeListener(KeyImeChange listener) {
        keyImeChangeListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyImeChangeListener != null) {
            keyImeChangeListener.onKeyIme(keyCode, event);
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
