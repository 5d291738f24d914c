/*
 * Draws a rounded progress bar along the bottom of the view from bitmap resources, with an end
 * icon at the edge of the fill and up to three spark images that cycle in and out. Callers set a
 * goal through updateProgress, setFakeTotalAndCurrentCount or setTotalAndCurrentCount, which store
 * maxCount and targetCount and request a redraw. onDraw moves currentCount toward the goal, turns
 * it into progressRatio, then draws the base bar, fill, end icon and sparks in that order. Each
 * completed frame posts another invalidate, so drawing repeats until the view is detached or GONE.
 * onSizeChanged must run before drawing, since it supplies the width, bar rectangle and corner
 * radius.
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
import java.util.concurrent.TimeUnit;

public class FinProgressView2 extends View {
    /**
     * Receives the computed percentage just before it becomes the new target.
     */
    public interface OnProgressListener {
        void onProgress(int progress);
    }

    /**
     * Reads styled attributes by index and falls back to defaults: 2dp stroke, 16dp bar height,
     * 16sp text and animation on. The left and right texts stay null when unset. Every value is
     * copied into a field before the TypedArray is recycled.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FProgressView);
        barColor = a.getColor(4, 0xFFFF3C32);
        textColor = a.getColor(6, 0xFFFF3C32);
        strokeWidth = a.getDimension(5, dpToPx(2));
        barHeight = (int) a.getDimension(3, dpToPx(16));
        rightText = a.getString(2);
        leftText = a.getString(1);
        textSize = a.getDimension(7, spToPx(16));
        animateProgress = a.getBoolean(0, true);
        a.recycle();
    }

    private Paint textPaint;
    private Paint maskPaint;
    private Paint strokePaint;
    private PorterDuffXfermode xferMode;
    /**
     * Stays 0 until onSizeChanged runs, and the bitmaps are sized from these values.
     */
    private int viewWidth, viewHeight;

    private int barHeight; // 进度条的高度
    private float strokeWidth; // 进度条的描边宽度
    private float progressRatio; // 进度百分比
    private float cornerRadius;
    private RectF bgRect;

    private int textColor;
    private int barColor;
    private float textSize;
    private String rightText;
    private String leftText;
    /**
     * Measured once in initPaints; 0 when the matching text is null.
     */
    private float firstTextWidth;
    private float secondTextWidth;
    /**
     * 0 means not yet computed; onSizeChanged fills it in only once.
     */
    private float textBaseline;

    private final DecimalFormat ratioFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.ROOT));

    private boolean animateProgress;

    /**
     * currentCount is the value being drawn and targetCount is the goal it steps toward. maxCount
     * is the denominator, and a maxCount of 0 draws an empty bar.
     */
    private int maxCount;
    private int currentCount;
    private int targetCount;
    /**
     * When true, onDraw returns before posting the next invalidate, which ends the redraw loop.
     */
    private boolean detached;
    private Bitmap maskBitmap;
    private Bitmap baseBitmap;
    private Bitmap progressBitmap;
    private Bitmap endBitmap;
    private Bitmap sparkBitmap1;
    private Bitmap sparkBitmap2;
    private Bitmap sparkBitmap3;


    public FinProgressView2(Context context) {
        this(context, null);
    }

    public FinProgressView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        initPaints();
    }

    /**
     * Must run after readAttributes, because it uses the stroke width, text size and texts read
     * there.
     */
    private void initPaints() {
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);

        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(textSize);

        // SRC_IN keeps a later bitmap draw only where pixels were already painted, which clips the
        // textures to the rounded shape.
        xferMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

        firstTextWidth = leftText == null ? 0 : this.textPaint.measureText(leftText);
        secondTextWidth = rightText == null ? 0 : this.textPaint.measureText(rightText);
    }

    /**
     * Rounds to the nearest pixel. For example, 2dp at density 2.625 gives 5.25 + 0.5 = 5.75,
     * which truncates to 5.
     */
    private int dpToPx(float dp) {
        float density = getContext().getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    private int spToPx(float sp) {
        float density = getContext().getResources().getDisplayMetrics().scaledDensity;
        return (int) (sp * density + 0.5f);
    }

    /**
     * Turns a remaining count into an eased percentage and makes it the target out of 100.
     */
    public void updateProgress(long totalCount, long leftCount, OnProgressListener onProgressListener) {
        int calcCount = (int) calcPercent(totalCount, leftCount);
        // A result below the current target is dropped, so this method never moves the bar
        // backward. An equal result still notifies the listener.
        if (calcCount < targetCount) {
            return;
        }
        if (onProgressListener != null) {
            onProgressListener.onProgress(calcCount);

        }
        setTotalAndCurrentCount(100, calcCount);
    }

    /**
     * Eases toward 100 and floors the result. For total 100 and left 80, 1 - e^-1 ≈ 0.632 gives
     * 63. With left 0, 1 - e^-5 ≈ 0.993 gives 99, so a finished count shows 99.
     */
    private double calcPercent(float totalCount, float leftCount) {
        return Math.floor((1 - Math.exp(-5 * ((totalCount - leftCount) / totalCount))) * 100);

    }

    /**
     * Treats the argument as a percentage of 100.
     */
    public void setFakeTotalAndCurrentCount(int currentCount) {
        setTotalAndCurrentCount(100, currentCount);
    }

    public void setTotalAndCurrentCount(int totalCount, int currentCount) {
        this.maxCount = totalCount;
        // Clamps the goal to the total, so (100, 130) targets 100.
        this.targetCount = (currentCount > totalCount ? totalCount : currentCount);
        postInvalidate();

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        detached = true;
    }

    private long frameStartTime = System.nanoTime();
    private int frameIndex = 0;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            if (detached) {
                return;
            }
            // With animation off, the bar jumps straight to the target each frame.
            if (!animateProgress) {
                currentCount = targetCount;
            }
            if (maxCount == 0) {
                progressRatio = 0;
            } else {
                try {
                    // The value is rounded to two decimals, so 2/3 becomes 0.67. The pattern uses
                    // a dot as decimal separator in every locale; if parsing still throws, the
                    // ratio falls back to 0.
                    progressRatio = Float.parseFloat(ratioFormat
                            .format((float) currentCount / maxCount));
                } catch (NumberFormatException e) {
                    progressRatio = 0;
                }
            }
            drawBaseBar(canvas);
            drawProgressBar(canvas);
            drawEndIcon(canvas);
            // Milliseconds since the spark frame last changed. Past 350 ms the index advances
            // through 0 to 3 and wraps to 0.
            long nextFrameTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - frameStartTime);
            if (nextFrameTime > 350) {
                frameIndex++;
                if (frameIndex >= 4) {
                    frameIndex = 0;
                }
                frameStartTime = System.nanoTime();
            }
            // Frame 0 draws no sparks, and frames 1, 2 and 3 add one more spark each.
            switch (frameIndex) {
                case 3:
                    this.drawSpark1(canvas);
                    this.drawSpark2(canvas);
                    this.drawSpark3(canvas);
                    break;
                case 2:
                    this.drawSpark1(canvas);
                    this.drawSpark2(canvas);
                    break;
                case 1:
                    this.drawSpark1(canvas);
                    break;
                default:
                    break;
            }

            // Moves one unit per frame, so going from 10 to 40 takes 30 redraws. A lower target
            // counts down the same way.
            if (currentCount != targetCount) {
                if (currentCount < targetCount) {
                    currentCount = currentCount + 1;
                } else {
                    currentCount = currentCount - 1;
                }
                // Both branches repost, so the view keeps redrawing after it reaches the target,
                // which keeps the sparks cycling.
                postInvalidate();
            } else {
                postInvalidate();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The mask bitmap is created on first draw at the current size and reused until the width
     * changes.
     */
    private void drawBaseBar(Canvas canvas) {
        if (maskBitmap == null) {
            maskBitmap = Bitmap.createBitmap(this.viewWidth, this.barHeight, Bitmap.Config.ARGB_8888);
        }
        // The cached bitmap is wrapped in a new Canvas and is not cleared, so each frame paints
        // over the same pixels.
        Canvas mCanvas = new Canvas(maskBitmap);
        //先画一层圆角矩形
        if (baseBitmap == null) {
            baseBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.base_bg);
        }
        // maskPaint has no xfermode yet, so this opaque rounded rect sets the shape that the
        // texture is clipped to.
        mCanvas.drawRoundRect(this.bgRect, this.cornerRadius, this.cornerRadius, this.maskPaint);
        //SRC_IN取两效果图交集部分显示后图部分；
        this.maskPaint.setXfermode(this.xferMode);
        mCanvas.drawBitmap(baseBitmap, null, this.bgRect, this.maskPaint);

        // Aligns the bar to the bottom, above the stroke. For example, viewHeight 60, barHeight 16
        // and stroke 2 give y = 42.
        canvas.drawBitmap(maskBitmap, 0, (this.viewHeight - barHeight) - this.strokeWidth, null);
        // Cleared so the next frame's rounded rect draws normally instead of through SRC_IN.
        this.maskPaint.setXfermode(null);
    }

    private void drawProgressBar(Canvas canvas) {
        if (progressRatio == 0) {
            return;
        }
        // A new bitmap every frame, so a wider fill from an earlier frame is not left behind when
        // the ratio shrinks.
        Bitmap bitmap = Bitmap.createBitmap(this.viewWidth, this.barHeight, Bitmap.Config.ARGB_8888);

        Canvas mCanvas = new Canvas(bitmap);
        //先画一层圆角矩形
        if (progressBitmap == null) {
            progressBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.progress_bg);
        }
        // The right edge scales with the ratio. For example, width 300, stroke 2 and ratio 0.5
        // give 149.
        RectF progressRect = new RectF(strokeWidth, strokeWidth, (viewWidth - strokeWidth) * progressRatio, barHeight - strokeWidth);
        mCanvas.drawRoundRect(progressRect, this.cornerRadius, this.cornerRadius, this.maskPaint);
        //SRC_IN取两效果图交集部分显示后图部分；
        this.maskPaint.setXfermode(this.xferMode);
        // The texture spans the full bar and SRC_IN cuts it down to the fill, so the fill uncovers
        // the texture rather than stretching it.
        mCanvas.drawBitmap(progressBitmap, null, this.bgRect, this.maskPaint);

        canvas.drawBitmap(bitmap, 0, (this.viewHeight - barHeight) - this.strokeWidth, null);
        this.maskPaint.setXfermode(null);
    }

    private void drawEndIcon(Canvas canvas) {
        if (progressRatio == 0) {
            return;
        }
        if (this.endBitmap == null) {
            this.endBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.progress_end);
        }
        this.textPaint.setColor(this.textColor);
        float startEnd = (viewWidth - strokeWidth) * progressRatio;
        // Sets the icon's right edge at the end of the fill, with its top at y 0.
        canvas.drawBitmap(endBitmap, startEnd - endBitmap.getWidth(), 0, null);
    }

    private void drawSpark1(Canvas canvas) {
        if (progressRatio == 0) {
            return;
        }
        if (this.sparkBitmap1 == null) {
            this.sparkBitmap1 = BitmapFactory.decodeResource(getResources(), R.mipmap.spark1);
        }
        this.textPaint.setColor(this.textColor);
        float startEnd = (viewWidth - strokeWidth) * progressRatio;
        // Sits left of the end icon by its width plus 6dp. This uses endBitmap, which drawEndIcon
        // loads earlier in the same onDraw under the same zero-ratio check.
        canvas.drawBitmap(sparkBitmap1, startEnd - endBitmap.getWidth() - dpToPx(6), dpToPx(20), null);
    }

    private void drawSpark2(Canvas canvas) {
        if (progressRatio == 0) {
            return;
        }
        if (this.sparkBitmap2 == null) {
            this.sparkBitmap2 = BitmapFactory.decodeResource(getResources(), R.mipmap.spark2);
        }
        this.textPaint.setColor(this.textColor);
        float startEnd = (viewWidth - strokeWidth) * progressRatio;
        canvas.drawBitmap(sparkBitmap2, startEnd - endBitmap.getWidth() - dpToPx(12), dpToPx(16.3f), null);
    }

    private void drawSpark3(Canvas canvas) {
        if (progressRatio == 0) {
            return;
        }
        if (this.sparkBitmap3 == null) {
            this.sparkBitmap3 = BitmapFactory.decodeResource(getResources(), R.mipmap.spark3);
        }
        this.textPaint.setColor(this.textColor);
        float startEnd = (viewWidth - strokeWidth) * progressRatio;
        canvas.drawBitmap(sparkBitmap3, startEnd - endBitmap.getWidth() - dpToPx(16), dpToPx(14), null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Reads the measured size instead of w and h.
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();

        // Half the bar height gives the bar fully rounded ends.
        cornerRadius = (float) barHeight / 2;

        // Rebuilt whenever the width changes, together with the mask bitmap.
        if (bgRect == null || bgRect.right != viewWidth - strokeWidth) {
            // Clearing the cached mask makes drawBaseBar allocate a new one at the new width.
            maskBitmap = null;
            bgRect = new RectF(strokeWidth /* drawing starts from stroke boundary so removing stroke width */
                    , strokeWidth,
                    viewWidth - strokeWidth
                    , barHeight - strokeWidth);
        }
        if (textBaseline == 0) {
            Paint.FontMetricsInt fontMetricsInt = this.textPaint.getFontMetricsInt();
            // Centers the text vertically in the bar. For example, barHeight 48, ascent -30 and
            // descent 8 give 24 - (4 - 15) = 35.
            this.textBaseline = (barHeight / 2) - (fontMetricsInt.descent / 2 + fontMetricsInt.ascent / 2);
        }

    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // GONE stops the redraw loop like detaching does. Any other visibility clears the flag.
        detached = visibility == View.GONE;
    }
}
