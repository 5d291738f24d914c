/*
 * RelativeLayout that counts itself as focused while it or any descendant holds focus. It takes
 * focus on a touch press, so a focus listener also hears about touches, and not only about key or
 * programmatic focus moves.
 */
package com.syvonix.lib.game;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class FocusLayout extends RelativeLayout {
    private View.OnFocusChangeListener focusChangeListener;

    public FocusLayout(Context context) {
        super(context);
        // Needed so requestFocus can succeed on a touch device; without it the press handling in
        // dispatchTouchEvent could not take focus.
        this.setFocusableInTouchMode(true);
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        // Action 0 is ACTION_DOWN. Focus is requested only when a listener is set and neither this
        // layout nor any descendant already has focus, so a press inside a focused child does not
        // take focus away from it.
        if (event.getAction() == 0 && this.focusChangeListener != null && !this.hasFocus() && !this.hasFocusedChild(this)) {
            this.requestFocus();
        }

        return super.dispatchTouchEvent(event);
    }

    public void setOnFocusChangeListener(View.OnFocusChangeListener listener) {
        // The caller's listener is kept here and super gets a wrapper instead; passing null leaves
        // the wrapper installed but makes it do nothing.
        this.focusChangeListener = listener;
        super.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (FocusLayout.this.focusChangeListener != null) {
                    // When a child takes focus from the layout, the listener gets true rather than
                    // false, so the whole group behaves as one focus area.
                    hasFocus = hasFocus || FocusLayout.this.hasFocusedChild(FocusLayout.this);
                    FocusLayout.this.focusChangeListener.onFocusChange(FocusLayout.this, hasFocus);
                }
            }
        });
    }

    /**
     * Depth-first search through every descendant; a view that is not a ViewGroup returns false at
     * once.
     */
    boolean hasFocusedChild(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int childCount = group.getChildCount();

            for (int index = 0; index < childCount; ++index) {
                if (group.getChildAt(index).hasFocus()) {
                    return true;
                }

                if (this.hasFocusedChild(group.getChildAt(index))) {
                    return true;
                }
            }
        }

        return false;
    }
}
