package com.selronex.android;

import android.widget.MultiAutoCompleteTextView;

/**
 * Splits a comment or caption into its space-separated words, so that a suggestion is looked up
 * for the word at the cursor and a picked one replaces only that word.
 */
public class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {

    @Override
    public int findTokenStart(CharSequence text, int cursor) {
        int start = cursor;
        while (start > 0 && text.charAt(start - 1) != ' ') {
            start--;
        }
        return start;
    }

    @Override
    public int findTokenEnd(CharSequence text, int cursor) {
        int end = cursor;
        while (end < text.length() && text.charAt(end) != ' ') {
            end++;
        }
        return end;
    }

    @Override
    public CharSequence terminateToken(CharSequence text) {
        return text + " ";
    }
}
