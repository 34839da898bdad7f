/*
 * Text view that takes candidate strings ordered longest first and shows the longest one whose
 * measured width fits inside its padding. Setting options clears the selected flag and requests
 * layout, and the next onLayout picks and sets the text once. The watcher added in each
 * constructor does nothing.
 */
package com.selronex.ui.text;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MinimizeEllipsisTextView extends TextView {

  private List<String> textOptions = new ArrayList<>();
  private boolean textSelected = false;

  private final TextWatcher watcher = new EmptyTextWatcher(this);

  public MinimizeEllipsisTextView(Context context) {
    super(context);
    addTextChangedListener(watcher);
  }

  public MinimizeEllipsisTextView(Context context, AttributeSet set) {
    super(context, set);
    addTextChangedListener(watcher);
  }

  public MinimizeEllipsisTextView(Context context, AttributeSet set, int style) {
    super(context, set, style);
    addTextChangedListener(watcher);
  }

  public void setTextOptionsInDecreasingLength(List<String> textOptions) {
    this.textOptions = textOptions;
    this.textSelected = false;
    // Null options skip the layout request, and onLayout then ignores them.
    if (textOptions != null) {
      requestLayout();
    }
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // This picks the text once per set of options; textSelected stays true until new options are
    // set.
    if (!textSelected && textOptions != null && !textOptions.isEmpty()) {
      // Width available for text, measured with the view's current paint.
      int width = r - l - getPaddingLeft() - getPaddingRight();
      int i = 0;

      // Pick the first (longest) option that fits; fall back to the shortest one
      while (i < textOptions.size() && (getPaint().measureText(textOptions.get(i)) > width)) {
        i++;
      }

      // With a width of 100 and options measuring 140, 90 and 50, the loop stops at index 1 and
      // shows the second option. If every option measures over 100, i reaches the list size and
      // the last option is used.
      setText(i < textOptions.size() ? textOptions.get(i) : textOptions.get(textOptions.size() - 1));
      textSelected = true;
    }
    super.onLayout(changed, l, t, r, b);
  }
}
