/*
 * Draws a rounded progress bar filled from a track image and a progress image, each clipped to the
 * bar shape, with a thumb centered on the progress end. setTotalAndCurrentCount, or
 * setFakeTotalAndCurrentCount for a percentage out of 100, stores the target and asks for a
 * redraw. onDraw turns the shown count into a two-decimal ratio, draws the track, the progress and
 * the thumb, and steps the count toward the target one unit per frame when animation is on.
 * onSizeChanged supplies the sizes used in drawing and rebuilds the track rectangle and cached
 * bitmap only when the width changes.
 */
package com.games.yikegames.uitl;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.games.yikegames.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class FinProgressView extends View {

    private Paint strokePaint;
    private Paint maskPaint;  //抠出View的形状用
    private Paint textPaint;
    private PorterDuffXfermode xferMode;

    private int mainColor;
    private int secondaryColor;
    private float strokeWidth;
    private int barHeight;
    private float textSize;
    private float textBaseline;
    private float leftTextWidth;
    private float rightTextWidth;
    private String leftText;
    private String rightText;
    private boolean animateEnabled;

    private int viewHeight;
    private int viewWidth;
    /**
     * Count currently shown; onDraw moves it toward targetCount, and the ratio comes from it.
     */
    private int currentCount;
    private int maxCount;
    private int targetCount;

    private float progressRatio;
    private RectF trackRect;
    private float cornerRadius;  //View的圆角半径

    private Bitmap trackCache;  //进度条背景
    private Bitmap progressBitmap;  //进度条
    private Bitmap trackBitmap;
    private Bitmap thumbBitmap;

    // 固定使用点作小数分隔符，保证 Float.parseFloat 可以解析
    private final DecimalFormat percentFormat = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));  //百分比格式


    public FinProgressView(Context context) {
        this(context, null);
    }

    public FinProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        initPaints();
    }

    private int dpToPx(float dp) {
        // Adds 0.5 before truncating, to round to the nearest pixel: 2 dp at density 2.75 gives 6.
        return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    private int spToPx(float sp) {
        return (int) (sp * getContext().getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    /**
     * 绘制进度条背景
     */
    private void drawTrack(Canvas canvas) {
        //定向缓存，API较大时可使用canvas.saveLayer;
        if (trackCache == null) {
            // Needs onSizeChanged to have run first, because a zero width makes createBitmap
            // throw. The bitmap is created once per width and reused.
            trackCache = Bitmap.createBitmap(viewWidth, barHeight, Bitmap.Config.ARGB_8888);
        }
        Canvas cacheCanvas = new Canvas(trackCache);

        if (trackBitmap == null) {
            trackBitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.fin_green_progress_track_line);
        }

        // The shape goes down first; SRC_IN is then set so the image keeps only the pixels inside
        // that shape.
        cacheCanvas.drawRoundRect(trackRect, cornerRadius, cornerRadius, maskPaint);//目标形状
        maskPaint.setXfermode(xferMode);
        cacheCanvas.drawBitmap(trackBitmap, null, trackRect, maskPaint);//按形状裁剪图片

        // Centers the bar vertically: a 40 px view with a 16 px bar and a 2 px stroke gives y 11.
        canvas.drawBitmap(trackCache, 0, (viewHeight - barHeight - strokeWidth) * 0.5f, null);
        maskPaint.setXfermode(null);//恢复画笔的混合模式
    }

    /**
     * 绘制进度条
     */
    private void drawProgress(Canvas canvas) {
        // A zero ratio skips this and the thumb, leaving only the track.
        if (progressRatio == 0) {
            return;
        }
        //定向缓存，API较大时可使用canvas.saveLayer;
        Bitmap cache = Bitmap.createBitmap(viewWidth, barHeight, Bitmap.Config.ARGB_8888);
        Canvas progressCanvas = new Canvas(cache);

        if (progressBitmap == null) {
            progressBitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.fin_express_progress_line);
        }
        // The image below still fills the whole trackRect, and this shape only limits how much of
        // it shows: width 300, stroke 2 and ratio 0.25 give a right edge of 74.5.
        RectF progressRect = new RectF(strokeWidth, strokeWidth, (viewWidth - strokeWidth) * progressRatio, barHeight - strokeWidth);//设定进度区域
        progressCanvas.drawRoundRect(progressRect, cornerRadius, cornerRadius, maskPaint);//目标形状
        maskPaint.setXfermode(xferMode);
        progressCanvas.drawBitmap(progressBitmap, null, trackRect, maskPaint);//按形状裁剪图片

        canvas.drawBitmap(cache, 0, (viewHeight - barHeight - strokeWidth) * 0.5f, null);
        maskPaint.setXfermode(null);//恢复画笔的混合模式
    }

    /**
     * 绘制滑块
     */
    private void drawThumb(Canvas canvas) {
        if (progressRatio == 0) {
            return;
        }
        if (thumbBitmap == null) {
            thumbBitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.fin_huakuai_yellow);
        }
        textPaint.setColor(secondaryColor);

        // Centers the thumb on the progress end: width 300, stroke 2, ratio 0.5 and a 40 px wide
        // thumb give a left edge of 129.
        float left = (viewWidth - strokeWidth) * progressRatio - 0.5f * thumbBitmap.getWidth();
        canvas.drawBitmap(thumbBitmap, left, 0, null);
    }

    /**
     * 读取自定义属性值
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        // Uses the FProgressView styleable, so this view takes the same XML attributes at the same
        // indices, with 2 dp stroke, 16 dp bar height, 16 sp text and animation on by default.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.FProgressView);

        mainColor = ta.getColor(4, 0xFFFF3C32);
        secondaryColor = ta.getColor(6, 0xFFFF3C32);

        strokeWidth = ta.getDimension(5, dpToPx(2.0f));//默认2
        barHeight = (int) ta.getDimension(3, dpToPx(16.0f));//默认16
        rightText = ta.getString(2);
        leftText = ta.getString(1);

        textSize = ta.getDimension(7, spToPx(16.0f)); //默认16
        animateEnabled = ta.getBoolean(0, true);
        ta.recycle();
    }

    /**
     * 初始化画笔
     */
    private void initPaints() {
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);

        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(textSize);

        xferMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

        leftTextWidth = leftText == null ? 0 : textPaint.measureText(leftText);
        rightTextWidth = rightText == null ? 0 : textPaint.measureText(rightText);
    }


    /**
     * set the currentCount & totalCount
     */
    public void setTotalAndCurrentCount(int totalCount, int currentCount) {
        maxCount = totalCount;
        // Only the upper bound is clamped: (100, 150) stores a target of 100.
        targetCount = currentCount > totalCount ? totalCount : currentCount;
        postInvalidate();
    }




    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!animateEnabled) {
            currentCount = targetCount;
        }
        if (maxCount == 0 ) {
            progressRatio = 0f;
        } else {
            // Two-decimal rounding through a string: 1 of 3 gives 0.33.
            progressRatio = Float.parseFloat(percentFormat.format(currentCount / (float) maxCount));
        }
        drawTrack(canvas);
        drawProgress(canvas);
        drawThumb(canvas);

        // 每帧向目标值移动一步，直到到达目标值
        if (currentCount != targetCount) {
            if (currentCount < targetCount) {
                ++currentCount;
            } else {
                --currentCount;
            }
            // Each step schedules another frame until the counts match, so 0 to 40 takes 40
            // redraws.
            postInvalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = getMeasuredWidth() ;
        viewHeight = getMeasuredHeight();

        cornerRadius = barHeight / 2.0f;
        // Rebuilt whenever the width changes, together with the cached track bitmap.
        if (trackRect == null || trackRect.right != viewWidth - strokeWidth) {
            // The right edge stands in for the width: going from 300 to 320 px with a 2 px stroke
            // moves it from 298 to 318 and forces a rebuild, while a change of height alone keeps
            // both.
            trackRect = new RectF(strokeWidth, strokeWidth, viewWidth - strokeWidth, barHeight - strokeWidth);//设定进度条轨迹区域
            trackCache = null;
        }

        if (textBaseline == 0) {
            Paint.FontMetricsInt fontMetricsInt = textPaint.getFontMetricsInt();
            textBaseline = barHeight / 2 - (fontMetricsInt.descent / 2 + fontMetricsInt.ascent / 2);
        }
    }

    /**
     * Scales against a total of 100, so 45 shows 45% of the bar and any value above 100 is clamped
     * to 100.
     */
    public void setFakeTotalAndCurrentCount(int currentCount) {
        setTotalAndCurrentCount(100, currentCount);
    }
}
