/*
 * Lays out two children itself. The first child is measured to the full height minus the handle
 * and placed at the top. The second is measured to the full height and placed either at the top,
 * when expanded, or so that only its top strip sits at the bottom edge. mExpanded is the only
 * position state: expandPane and collapsePane flip it, request a new layout and notify the
 * listener, and the touch methods call them for a tap that starts and ends on the handle. There is
 * no dragging or animation, so the panel jumps between its two positions.
 */
package com.lorvivio.android.everclip.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A layout of two children: the main content and a panel below it. Collapsed, only the panel's
 * handle (the bottom 48dp) shows; expanded, the panel covers the content. A tap on the handle
 * toggles the panel.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    private static final int HANDLE_HEIGHT_DP = 48;
    private static final int SHADOW_HEIGHT_DP = 4;

    private final int mHandleHeight;
    private final int mShadowHeight;
    private Drawable mShadowDrawable;
    private PanelSlideListener mPanelSlideListener;
    private boolean mExpanded;
    private boolean mHandleTouched;

    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);
        void onPanelExpanded(View panel);
        void onPanelCollapsed(View panel);
        void onPanelAnchored(View panel);
    }

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = context.getResources().getDisplayMetrics().density;
        // dp values become pixels with rounding. At density 2 the handle is 48*2+0.5 = 96.5,
        // truncated to 96 px; at density 1.5 it is 72 px.
        mHandleHeight = (int) (HANDLE_HEIGHT_DP * density + 0.5f);
        mShadowHeight = (int) (SHADOW_HEIGHT_DP * density + 0.5f);
    }

    public void setShadowDrawable(Drawable drawable) {
        mShadowDrawable = drawable;
        invalidate();
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        mPanelSlideListener = listener;
    }

    public void expandPane() {
        // Calling this when already expanded does nothing, so the listener is not notified twice.
        // The listener gets offset 1 and then onPanelExpanded; getChildAt(1) is null when there is
        // no panel child.
        if (mExpanded) return;
        mExpanded = true;
        requestLayout();
        invalidate();
        if (mPanelSlideListener != null) {
            mPanelSlideListener.onPanelSlide(getChildAt(1), 1f);
            mPanelSlideListener.onPanelExpanded(getChildAt(1));
        }
    }

    public void collapsePane() {
        if (!mExpanded) return;
        mExpanded = false;
        requestLayout();
        invalidate();
        if (mPanelSlideListener != null) {
            // The offsets are only ever 0 or 1, because the panel never stops between its two
            // positions.
            mPanelSlideListener.onPanelSlide(getChildAt(1), 0f);
            mPanelSlideListener.onPanelCollapsed(getChildAt(1));
        }
    }

    private int getPanelTop() {
        // Collapsed, the panel top is the height minus the handle; a view shorter than the handle
        // gives 0. For example, a height of 800 px with a 96 px handle gives 704.
        return mExpanded ? 0 : getHeight() - Math.min(mHandleHeight, getHeight());
    }

    private boolean isInHandle(float y) {
        int top = getPanelTop();
        // With no panel child, nothing counts as the handle, so all touches go to the children.
        return getChildCount() > 1 && y >= top && y < top + mHandleHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        // The main child leaves room for the collapsed handle so the handle does not cover it, for
        // example 800 - 96 = 704. This layout always takes the full size from the specs, whatever
        // their mode.
        int mainHeight = Math.max(0, height - mHandleHeight);
        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        if (getChildCount() > 0) {
            getChildAt(0).measure(widthSpec, MeasureSpec.makeMeasureSpec(mainHeight, MeasureSpec.EXACTLY));
        }
        if (getChildCount() > 1) {
            getChildAt(1).measure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        if (getChildCount() > 0) {
            View main = getChildAt(0);
            main.layout(0, 0, width, main.getMeasuredHeight());
        }
        if (getChildCount() > 1) {
            // collapsed, the rest of the panel lies below this view and is clipped
            View panel = getChildAt(1);
            int top = getPanelTop();
            // Expanded, the full-height panel spans the whole view and covers the main child,
            // which is laid out first and drawn beneath it.
            panel.layout(0, top, width, top + panel.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // touches on the handle are taken from the children
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && isInHandle(ev.getY())) {
            // Returning true on the down sends it and the rest of the gesture to onTouchEvent, so
            // the children never see a touch that starts on the handle.
            mHandleTouched = true;
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // This is reached after interception, or when no child took the down. Returning
                // false outside the handle leaves the gesture to the parent.
                mHandleTouched = isInHandle(ev.getY());
                return mHandleTouched;
            case MotionEvent.ACTION_UP:
                // The toggle needs both the down and the up inside the handle, so a touch that
                // slides off the handle before release does nothing.
                if (mHandleTouched && isInHandle(ev.getY())) {
                    if (mExpanded) {
                        collapsePane();
                    } else {
                        expandPane();
                    }
                }
                mHandleTouched = false;
                return true;
            // A cancelled gesture clears the flag without toggling.
            case MotionEvent.ACTION_CANCEL:
                mHandleTouched = false;
                return true;
            default:
                // Moves are consumed only for a gesture that began on the handle.
                return mHandleTouched;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The shadow is drawn after the children, so it lies over the main content just above the
        // panel's top edge.
        super.dispatchDraw(canvas);
        if (mShadowDrawable != null && getChildCount() > 1) {
            int top = getChildAt(1).getTop();
            // The drawable's own height is used when it has one; otherwise the 4dp default
            // applies, for example 8 px at density 2.
            int height = mShadowDrawable.getIntrinsicHeight() > 0 ? mShadowDrawable.getIntrinsicHeight() : mShadowHeight;
            mShadowDrawable.setBounds(0, top - height, getWidth(), top);
            mShadowDrawable.draw(canvas);
        }
    }
}
