package com.games.yikegames.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that ignores swipes unless setCanScroll(true) is called. setCurrentItem(int) animates
 * only when hasScrollAnim is set, and both flags default to false, so page changes jump with no
 * animation.
 */
public class NoScrollViewPager extends ViewPager {
	private boolean canScroll = false;
	private boolean hasScrollAnim = false;


	public NoScrollViewPager(Context context) {
		super(context);
	}
	@Override
	public void setCurrentItem(int item, boolean smoothScroll) {
		super.setCurrentItem(item, smoothScroll);
	}
	@Override
	public void setCurrentItem(int item) {
		// Passes hasScrollAnim instead of the superclass default, so it jumps unless animation was
		// turned on.
		super.setCurrentItem(item, hasScrollAnim);
	}
	
	public NoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Returning false keeps the pager from taking touch events from its pages while scrolling
		// is off.
		if(canScroll){
			return super.onInterceptTouchEvent(event);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if(canScroll){
			return super.onTouchEvent(ev);
		}
		return false;
	}
	

	public void setCanScroll(boolean canScroll){
		this.canScroll = canScroll;
	}
	public void setHasScrollAnim(boolean hasScrollAnim){
		this.hasScrollAnim = hasScrollAnim;
	}
}
