/*
 * Turns a LinearLayoutManager into a one-page-at-a-time pager. onAttachedToWindow registers the
 * manager as its own child attach listener and attaches a PagerSnapHelper. Each scroll stores its
 * dy, and a child that leaves the window is reported as released in that direction. Once scrolling
 * goes idle, the settled snap view is reported as selected. Callbacks go to the VideoPageListener
 * given through setPageListener and are skipped while it is null.
 */
package com.games.yikegames.ui.main.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

public class VideoLayoutManager extends LinearLayoutManager implements RecyclerView.OnChildAttachStateChangeListener {
    private VideoPageListener pageListener;
    private PagerSnapHelper pagerSnapHelper = new PagerSnapHelper();
    private int lastScrollDy;

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    public VideoLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public VideoLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        // Removing first stops repeated attaches from registering the listener twice, which would
        // double every callback.
        view.removeOnChildAttachStateChangeListener(this);
        view.addOnChildAttachStateChangeListener(this);
        pagerSnapHelper.attachToRecyclerView(view);
        super.onAttachedToWindow(view);
    }

    @Override
    public void onChildViewAttachedToWindow(View view) {
        // Position 0 is reported as selected when its view attaches, since the first page can be
        // shown without any scroll going idle.
        if (getPosition(view) == 0 && pageListener != null)
            pageListener.onPageSelected(getPosition(view), false);
    }

    @Override
    public void onChildViewDetachedFromWindow(View view) {
        // A zero or positive last dy counts as forward: after a dy of 35 the detached row is
        // released with isForward true.
        if (lastScrollDy >= 0) {
            if (null != pageListener) {
                pageListener.onPageReleased(true, getPosition(view));
            }
        } else {
            if (null != pageListener) {
                pageListener.onPageReleased(false, getPosition(view));
            }
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        if (state == RecyclerView.SCROLL_STATE_IDLE) {
            View snapView = pagerSnapHelper.findSnapView(this);
            if (snapView != null && pageListener != null) {
                int currentPos = getPosition(snapView);
                // isLast is true only for the final adapter position: with 10 items, settling on
                // position 9 reports true.
                pageListener.onPageSelected(currentPos, currentPos == getItemCount() - 1);
            }
        }
        super.onScrollStateChanged(state);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        lastScrollDy = dy;
        return super.scrollVerticallyBy(dy, recycler, state);
    }

    public void setPageListener(VideoPageListener listener) {
        this.pageListener = listener;
    }
}
