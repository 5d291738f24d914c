/*
 * Draws a horizontal progress bar from three bitmaps: a track image and a progress image, each
 * clipped to a rounded bar shape, plus a thumb. setTotalAndCurrentCount stores the total and the
 * target count and asks for a redraw. onDraw turns the shown count into a two-decimal ratio and
 * draws the track, the progress and the thumb in that order. With animation on, it then steps the
 * shown count one unit toward the target and schedules the next frame. The width, height and track
 * rectangle that drawing uses come from onSizeChanged.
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

public class FProgressView extends View {

    private Paint strokePaint;
    private Paint maskPaint;  //抠出View的形状用
    private Paint textPaint;
    /**
     * SRC_IN keeps the source only where the destination already has pixels, which is how each
     * image takes the outline of the shape drawn just before it.
     */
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
     * Count currently shown; it follows targetCount one step per frame, and the ratio is derived
     * from it, not from the target.
     */
    private int progressCount;
    private int maxCount;
    private int targetCount;

    private float progressRatio;
    private RectF trackRect;
    private float cornerRadius;  //View的圆角半径

    private Bitmap trackCache;  //进度条背景
    private Bitmap progressBitmap;  //进度条
    private Bitmap trackBitmap;
    private Bitmap thumbBitmap;

    private DecimalFormat percentFormat = new DecimalFormat("0.00");  //百分比格式


    public FProgressView(Context context) {
        this(context, null);
    }

    public FProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        initPaints();
    }

    private int dpToPx(float dp) {
        // Adds 0.5 before truncating, to round to the nearest pixel: 2 dp at density 2.75 is 5.5,
        // which gives 6.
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
            // throw. The bitmap is rebuilt after each resize.
            trackCache = Bitmap.createBitmap(viewWidth, barHeight, Bitmap.Config.ARGB_8888);
        }
        Canvas cacheCanvas = new Canvas(trackCache);

        if (trackBitmap == null) {
            trackBitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.fin_track_line);
        }

        // The shape must be on the bitmap before SRC_IN is set, or the image has nothing to be
        // clipped against.
        cacheCanvas.drawRoundRect(trackRect, cornerRadius, cornerRadius, maskPaint);//目标形状
        maskPaint.setXfermode(xferMode);
        cacheCanvas.drawBitmap(trackBitmap, null, trackRect, maskPaint);//按形状裁剪图片

        // Centers the bar vertically: a 40 px view with a 16 px bar and a 2 px stroke puts it at y
        // 11.
        canvas.drawBitmap(trackCache, 0, (viewHeight - barHeight - strokeWidth) * 0.5f, null);
        maskPaint.setXfermode(null);//恢复画笔的混合模式
    }

    /**
     * 绘制进度条
     */
    private void drawProgress(Canvas canvas) {
        // A zero ratio skips this and the thumb, so an empty bar shows only the track.
        if (progressRatio == 0) {
            return;
        }
        //定向缓存，API较大时可使用canvas.saveLayer;
        Bitmap cache = Bitmap.createBitmap(viewWidth, barHeight, Bitmap.Config.ARGB_8888);
        Canvas progressCanvas = new Canvas(cache);

        if (progressBitmap == null) {
            progressBitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.fin_green_progress_line);
        }
        // Only the right edge scales with the ratio, while the image is still stretched over the
        // full trackRect, so the image keeps its scale and only more of it shows: width 300,
        // stroke 2 and ratio 0.5 give a right edge of 149.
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
            thumbBitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.fin_huakuai);
        }
        textPaint.setColor(secondaryColor);

        // Moves the thumb's left edge across the width minus the stroke and the view height: width
        // 300, stroke 2, height 40 and ratio 0.5 give x 129.
        canvas.drawBitmap(thumbBitmap, (viewWidth - strokeWidth - viewHeight) * progressRatio, 0, null);
    }

    /**
     * 读取自定义属性值
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        // Values are read by raw styleable index; both colors share one default, with 2 dp stroke,
        // 16 dp bar height, 16 sp text and animation on.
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
            // With animation off, the counts already match, so the step below never runs.
            progressCount = targetCount;
        }
        if (maxCount == 0 ) {
            progressRatio = 0f;
        } else {
            // Rounds to two decimals through a string that is parsed back: 2 of 3 gives 0.67.
            progressRatio = Float.parseFloat(percentFormat.format(progressCount / (float) maxCount));
        }
        drawTrack(canvas);
        drawProgress(canvas);
        drawThumb(canvas);

        // 每帧向目标值移动一步，直到到达目标值
        if (progressCount != targetCount) {
            if (progressCount < targetCount) {
                ++progressCount;
            } else {
                --progressCount;
            }
            // Each step schedules the next frame, so moving from 0 to 40 takes 40 redraws.
            postInvalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = getMeasuredWidth() ;
        viewHeight = getMeasuredHeight();

        // Half the bar height gives the bar fully round ends.
        cornerRadius = barHeight / 2.0f;
        // trackRect is rebuilt on each size change, so it follows the current width.
        trackRect = new RectF(strokeWidth, strokeWidth, viewWidth - strokeWidth, barHeight - strokeWidth);//设定进度条轨迹区域
        trackCache = null;

        if (textBaseline == 0) {
            Paint.FontMetricsInt fontMetricsInt = textPaint.getFontMetricsInt();
            textBaseline = barHeight / 2 - (fontMetricsInt.descent / 2 + fontMetricsInt.ascent / 2);
        }
    }


}
