/*
 * Implements Checkable on a LinearLayout row so that a list in choice mode can mark it. setChecked
 * swaps the background colour and refreshes the drawable state, and onCreateDrawableState adds
 * state_checked so that drawables with checked selectors follow the row.
 */
package com.lorvivio.android.everclip.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * A list row that can be checked. A checked row gets a light highlight and the checked drawable
 * state.
 */
public class CheckableItemListLayout extends LinearLayout implements Checkable {

    private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };
    private static final int CHECKED_COLOR = 0x4033B5E5;

    private boolean mChecked;

    public CheckableItemListLayout(Context context) {
        super(context);
    }

    public CheckableItemListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void setChecked(boolean checked) {
        // Setting the same state again returns early, so there is no redraw and no state refresh.
        if (mChecked == checked) return;
        mChecked = checked;
        setBackgroundColor(checked ? CHECKED_COLOR : Color.TRANSPARENT);
        refreshDrawableState();
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so that mergeDrawableStates has room for state_checked.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (mChecked) {
            mergeDrawableStates(state, CHECKED_STATE_SET);
        }
        return state;
    }
}
