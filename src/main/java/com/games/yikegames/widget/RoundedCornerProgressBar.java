/*
 * ProgressBar that paints its own pill-shaped look. The constructor removes the progress drawable
 * and reads colors and the corner radius from attributes. draw then paints a solid rounded
 * background and, over it, a rounded fill whose width follows getProgress() over getMax(), filled
 * with a horizontal gradient.
 */
package com.games.yikegames.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.blankj.utilcode.util.ConvertUtils;
import com.games.yikegames.R;

public class RoundedCornerProgressBar extends ProgressBar {
    private int backgroundColor;
    private int gradientStartColor;
    private int gradientEndColor;
    private float cornerRadius;
    private int strokeColor;
    private float strokeWidth;

    private final Paint progressPaint;
    private final Paint backgroundPaint;
    private final RectF progressRect;
    private final RectF backgroundRect;

    public RoundedCornerProgressBar(Context context) {
        this(context, null);
    }

    public RoundedCornerProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedCornerProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // With no progress drawable, the superclass draws no bar of its own under the custom
        // painting.
        setProgressDrawable(null);

        // 初始化画笔
        progressPaint = new Paint();
        backgroundPaint = new Paint();

        // 初始化矩形
        progressRect = new RectF();
        backgroundRect = new RectF();

        // 设置画笔的抗锯齿效果
        progressPaint.setAntiAlias(true);
        // 读取自定义属性
        readAttributes(context, attrs);
    }

    /**
     * If reading throws, the fields keep their Java defaults (0), so the background and gradient
     * colors are transparent and the radius is 0.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        try {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.RoundedCornerProgressBar);
            // 设置背景颜色，默认灰色
            backgroundColor = array.getColor(0, Color.GRAY);
            // 设置渐变色的第一个颜色，表示起始颜色
            gradientStartColor = array.getColor(4, Color.parseColor("#FFC107"));
            // 设置渐变色的第二个颜色，表示结束颜色
            gradientEndColor = array.getColor(3, Color.parseColor("#FF5722"));
            // 读取圆角大小，默认 16
            cornerRadius = array.getDimension(5, 16f);
            strokeColor = array.getColor(1, Color.parseColor("#D7793E"));
            strokeWidth = array.getDimension(2, ConvertUtils.dp2px(1f));
            array.recycle();
        } catch (Exception ignore) {
            //ignore
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Runs first, so the custom bar is painted on top of whatever the superclass draws.
        super.draw(canvas);

        final float radius = cornerRadius;
        final float width = getWidth();
        final float height = getHeight();

        // 绘制背景矩形，四个角有圆角
        backgroundPaint.setColor(backgroundColor);
        backgroundRect.set(0, 0, width, height);
        canvas.drawRoundRect(backgroundRect, radius, radius, backgroundPaint);

        // 设置进度
        progressRect.set(0, 0, (getProgress() * width) / getMax(), height); // 左边的进度条

        // 绘制渐变色的左侧进度条
        progressPaint.setShader(new LinearGradient(0, 0, width, 0, gradientStartColor, gradientEndColor, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(progressRect, radius, radius, progressPaint);

    }

}
