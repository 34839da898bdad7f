package com.selronex.ui.text;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A {@link android.text.TextWatcher} whose callbacks do nothing.
 */
final class EmptyTextWatcher implements TextWatcher {
  final MinimizeEllipsisTextView view;

  /**
   * Every MinimizeEllipsisTextView constructor registers its own instance, so text changes cause
   * no reaction. Option choice happens only in onLayout.
   */
  EmptyTextWatcher(MinimizeEllipsisTextView view) {
    this.view = view;
  }

  @Override
  public final void afterTextChanged(Editable editable) {
    // do nothing
  }

  @Override
  public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    // do nothing
  }

  @Override
  public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    // do nothing
  }
}
