/*
 * Declares one callback, setOffsetPosition, that takes a height and a current value as ints.
 */
package com.selronex.android.activity;

public interface PostInterface {
    public void setOffsetPosition(int height, int cur);
}
