package com.selronex.ui.text;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MinimizeEllipsisTextViewTest {

  private String shownAtWidth(int width) {
    MinimizeEllipsisTextView view = new MinimizeEllipsisTextView(RuntimeEnvironment.getApplication());
    String longest = "Selronex rewards for every visit";
    view.setLayoutParams(new ViewGroup.LayoutParams(width, 100));
    view.setTextOptionsInDecreasingLength(Arrays.asList(longest, "Selronex rewards", "Rewards"));
    view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
    view.layout(0, 0, width, 100);
    return view.getText().toString();
  }

  @Test
  public void showsTheLongestOptionThatFitsAndTheShortestWhenNoneFits() {
    MinimizeEllipsisTextView probe = new MinimizeEllipsisTextView(RuntimeEnvironment.getApplication());
    int middle = (int) Math.ceil(probe.getPaint().measureText("Selronex rewards"));
    assertEquals("Selronex rewards for every visit", shownAtWidth(5000));
    assertEquals("Selronex rewards", shownAtWidth(middle + 1));
    assertEquals("Rewards", shownAtWidth(1));
  }
}
