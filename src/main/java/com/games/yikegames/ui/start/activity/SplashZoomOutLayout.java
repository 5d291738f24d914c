/*
 * A frame layout the user can drag with a finger. A posted runnable works out the right and bottom
 * limits from the parent's size once layout has run. onInterceptTouchEvent then moves the view
 * with the finger inside those limits and, on release, snaps it to the left or right edge. A
 * gesture that travelled more than clickSlop is intercepted, so children don't treat it as a
 * click.
 */
package com.games.yikegames.ui.start.activity;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SplashZoomOutLayout extends FrameLayout {
    // 偏移量
    private float touchOffsetX;
    private float touchOffsetY;
    // 距离边缘的边距
    private int edgeMargin;
    /**
     * Largest x and y the view may take, written only by the posted runnable; until it runs they
     * keep their initial value.
     */
    private int maxRight;
    private int maxBottom;
    // 移动的距离
    private float moveDistanceX;
    private float moveDistanceY;
    private int clickSlop;

    protected SplashZoomOutLayout() {
        super(null);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        //注意！！！！:在Android中如果要获取某个View的宽度和高度必须在这个View渲染出来或者测量完成之后才能获取的到，
        //避免在activity中的onCreate()中testView.getWidth()获取出来的数值并不是view的真正宽高。
        //在onAttachedToWindow方法调用之后可以获取到
        //此view的水平和垂直边距最大值
        post(new Runnable() {
            @Override
            public void run() {
                View parent = (View)getParent();
                if (parent == null) {
                    return;
                }
                //获取父控件的宽高
                int parentWidth = parent.getWidth();
                int parentHeight = parent.getHeight();
                //去掉边距后子视图（即View）的右和下最大值
                maxBottom = parentHeight - getHeight() - edgeMargin;
                // For example, a parent 1080 px wide, a view 200 px wide and a 30 px margin give
                // maxRight 850.
                maxRight = parentWidth - getWidth() - edgeMargin;
            }
        });

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        switch (action){
            // The offset keeps the grab point under the finger: a view at x 100 touched at raw x
            // 150 stores -50, so a finger at 300 later puts the view at 250.
            case MotionEvent.ACTION_DOWN:
                //记录按下时距离边的距离
                touchOffsetX = getX() - ev.getRawX();
                touchOffsetY = getY() - ev.getRawY();
                //开始触摸时移动距离清零
                moveDistanceX = 0;
                moveDistanceY = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                //移动后距离边的距离
                float offsetXNew = ev.getRawX() + touchOffsetX;
                float offsetYNew = ev.getRawY() + touchOffsetY;
                // Adds up how far each move shifts the view from its current x and y; the click
                // test on release uses these sums.
                moveDistanceX += Math.abs(offsetXNew - getX());
                moveDistanceY += Math.abs(offsetYNew - getY());
                float deltaX = offsetXNew, deltaY = offsetYNew;
                //超出左边界时，限制在边距处
                if (deltaX < edgeMargin) {
                    deltaX = edgeMargin;
                } else if (deltaX > maxRight) {//超出右边界时，限制在最大值处
                    deltaX = maxRight;
                }
                //超出上边界时，限制在边距处
                if (deltaY < edgeMargin) {
                    deltaY = edgeMargin;
                } else if (deltaY > maxBottom) {//超出下边界时，限制在最大值处
                    deltaY = maxBottom;
                }
                //移动视图
                animate().x(deltaX).y(deltaY)
                        .setDuration(0)
                        .start();
                break;
            // The release x is compared with half of maxRight: with maxRight 850, x 500 (1000 >
            // 850) snaps to the right and x 400 (800) snaps to the left margin.
            case MotionEvent.ACTION_UP:
                //当手指抬起时
                float deltaX2 = (ev.getRawX() + touchOffsetX) * 2 > maxRight ? maxRight : edgeMargin;
                // 将按钮移动到最近的一侧
                animate().x(deltaX2)
                        .setDuration(0)
                        .start();
                //移动距离超过阈值时拦截事件，不当作点击
                if (moveDistanceX > clickSlop || moveDistanceY > clickSlop){
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
