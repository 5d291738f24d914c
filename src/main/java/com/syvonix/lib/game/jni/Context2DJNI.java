/*
 * Emulates an HTML-canvas-style 2D drawing context on an Android Canvas that renders into a bitmap
 * the context owns, with @InvokeByNative methods receiving already-parsed values such as 0–1
 * colour channels, radian angles and style names as strings. Setters only store fields, and each
 * draw call builds its Paint from those fields at draw time through applyShader, applyStrokeStyle
 * and applyComposite. A draw may be wrapped in an alpha layer and a pattern clip, which are undone
 * afterwards. The transform lives in a Java Matrix that is copied to the canvas after every
 * change, and _saveContext/_restoreContext pair a canvas save with a SavedState pushed on
 * stateStack. Radial gradients are painted by redrawing the shape through a series of shrinking or
 * growing circular clips, each with a solid interpolated colour. _recreateBuffer must give the
 * canvas a bitmap before drawing, and path commands need a path created by _beginPath or _rect.
 */
package com.syvonix.lib.game.jni;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.os.Build;
import android.text.TextPaint;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * One instance owns one drawing buffer, its canvas and the full style state, so separate buffers
 * need separate instances.
 */
public class Context2DJNI {
  static native void NativeInit();

  /**
   * Width from measureText and height as descent minus ascent, used by alignPoint to offset text.
   */
  private static class TextBoxSize {
    float width;
    float height;

    TextBoxSize(float w, float h) {
      this.width = w;
      this.height = h;
    }
  }

  /**
   * Pattern tiling mode plus tile size in whole pixels, read by clipToPattern to limit where the
   * always-repeating BitmapShader may paint.
   */
  private static class PatternInfo {
    String repetition;
    int width;
    int height;

    PatternInfo(String name, int w, int h) {
      repetition = name;
      width = w;
      height = h;
    }
  }

  // 径向渐变参数
  private static class RadialGradientInfo {
    float x0, y0, r0;
    float x1, y1, r1;
    float[] offsets;
    int[] colors;

    /**
     * The offset and colour arrays are copied, so the caller may reuse its arrays after this
     * returns without changing the stored gradient.
     */
    RadialGradientInfo(float _x0, float _y0, float _r0, float _x1, float _y1, float _r1, float[] _offsets, int[] _colors) {
      x0 = _x0;
      y0 = _y0;
      r0 = _r0;
      x1 = _x1;
      y1 = _y1;
      r1 = _r1;
      offsets = new float[_offsets.length];
      System.arraycopy(_offsets, 0, offsets, 0, offsets.length);
      colors = new int[_colors.length];
      System.arraycopy(_colors, 0, colors, 0, colors.length);
    }
  }


  /**
   * Both values are in degrees, ready for Path.arcTo, and the sweep is already clamped to the
   * range -360..360.
   */
  private static class ArcAngles {
    float startAngle;
    float sweepAngle;

    ArcAngles(float start, float sweep) {
      startAngle = start;
      sweepAngle = sweep;
    }
  }

  /**
   * Carries a text draw so drawWithGradient can redraw the same string at the same aligned point
   * once per circle, and so resolveBounds can size its clip.
   */
  private static class TextDrawArgs {
    String text;
    float x;
    float y;
    Paint paint;

    TextDrawArgs(String _text, float _x, float _y, Paint _paint) {
      text = _text;
      x = _x;
      y = _y;
      paint = _paint;
    }
  }

  /**
   * Snapshot of every style field taken by saveState and written back by restoreState; the path,
   * current point and clip fill type are not part of it.
   */
  private static class SavedState {
    /**
     * Holds its own Matrix copy, because the live matrix is changed in place by the transform
     * methods.
     */
    Matrix matrix = null;
    int strokeR = 0;
    int strokeG = 0;
    int strokeB = 0;
    int strokeAlpha = 255;
    LinearGradient strokeGradient;
    BitmapShader strokeShader;
    PatternInfo strokePatternInfo;
    int fillR = 0;
    int fillG = 0;
    int fillB = 0;
    int fillAlpha = 255;
    LinearGradient fillGradient;
    BitmapShader fillShader;
    PatternInfo fillPatternInfo;
    RadialGradientInfo strokeRadial;
    RadialGradientInfo fillRadial;
    float globalAlpha = 1.0f;
    float lineWidth = 1.0f;
    String lineCap = "butt";
    String lineJoin = "miter";
    float miterLimit = 10.0f;
    float lineDashOffset = 0.0f;
    float[] dashArray;
    float shadowOffsetX = 0.0f;
    float shadowOffsetY = 0.0f;
    float shadowBlur = 0.0f;
    int shadowR = 0;
    int shadowG = 0;
    int shadowB = 0;
    int shadowAlpha = 0;
    String compositeOperation = "source-over";
    String fontFamily = "Arial";
    float fontSize = 40f;
    boolean useBold = false;
    boolean isItalic = false;
    boolean isTilt = false;
    boolean isSmallCaps = false;
    int textAlign = 0;
    int textBaseline = 3;
  }

  private static class Vec2 {
    float x;
    float y;

    Vec2(float _x, float _y) {
      x = _x;
      y = _y;
    }

    /**
     * Copy constructor, so alignPoint can shift a point without changing the caller's Vec2.
     */
    Vec2(Vec2 vec2) {
      x = vec2.x;
      y = vec2.y;
    }
  }

  // 缓存对象
  private Path path;
  /**
   * Reused by _fill and _stroke; its composite mode is set back to SRC_OVER after each use so the
   * next draw starts from a known mode.
   */
  private Paint sharedPaint;
  /**
   * Built lazily by ensureTextPaint; set to null whenever the font changes so the next text call
   * rebuilds it.
   */
  private TextPaint textPaint;
  /**
   * Kept in step with canvas saves: _saveContext pushes one entry and _restoreContext pops one
   * after a canvas restore.
   */
  private final ArrayList<SavedState> stateStack = new ArrayList<>();
  private final FontSetJNI fontSet;
  /**
   * Main render target that _recreateBuffer attaches to the canvas; it stays null until a non-zero
   * size is requested.
   */
  private Bitmap bitmap;
  /**
   * Second buffer handed out by _recreateTmpBitmap and drawn back by _drawImageTmpBitmap.
   */
  private Bitmap tmpBitmap;
  /**
   * At most one of the gradient, shader or radial fields is set per side, because each style
   * setter calls clearStyle first.
   */
  private LinearGradient strokeGradient;
  private BitmapShader strokeShader;
  private PatternInfo strokePatternInfo;
  private LinearGradient fillGradient;
  private BitmapShader fillShader;
  private PatternInfo fillPatternInfo;
  private RadialGradientInfo strokeRadial;
  private RadialGradientInfo fillRadial;

  // 预设的各项参数
  private Vec2 currentPoint;
  private float fontSize = 40;
  private float globalAlpha = 1.0f;
  private float lineDashOffset = 0f;
  private float lineWidth = 1.0f;
  private float miterLimit = 10.0f;
  private float shadowBlur = 0f;
  private float shadowOffsetX = 0f;
  private float shadowOffsetY = 0f;
  private int fillAlpha = 255;
  private int fillB = 0;
  private int fillG = 0;
  private int fillR = 0;
  private int shadowAlpha = 0;
  private int shadowB = 0;
  private int shadowG = 0;
  private int shadowR = 0;
  private int strokeAlpha = 255;
  private int strokeB = 0;
  private int strokeG = 0;
  private int strokeR = 0;
  /**
   * Save count returned by the last saveLayerAlpha, or -1 when no alpha layer is open.
   */
  private int saveLayerCount = -1;

  // 预设的各项配置
  private float[] dashArray;
  private Matrix matrix = new Matrix();
  /**
   * Kept across calls: _clip only changes it for "evenodd" or "nonzero", so any other string
   * reuses the previous rule.
   */
  private Path.FillType fillType = Path.FillType.WINDING;

  private String compositeOperation = "source-over";
  private String fontFamily = "Arial";
  private String lineCap = "butt";
  private String lineJoin = "miter";

  private boolean useBold = false;
  private boolean isItalic = false;
  private boolean isTilt = false;
  private boolean isSmallCaps = false;

  private final Canvas canvas = new Canvas();
  // 0: start; 1: center; 2: end;
  private int textAlign = 0;
  /**
   * Default 3 matches the case alignPoint cancels out, so text is drawn at the given y; resetState
   * replaces it with the native-supplied value.
   */
  private int textBaseline = 3;


  /**
   * The font set is kept for the instance's lifetime and supplies every TextPaint this context
   * uses.
   */
  @InvokeByNative
  private Context2DJNI(FontSetJNI fontSet) {
    this.fontSet = fontSet;
    currentPoint = new Vec2(0, 0);
  }

  @InvokeByNative
  private void _closePath() {
    // Dereferences path directly, so _beginPath or _rect must have created it first.
    path.close();
  }

  @InvokeByNative
  private Bitmap _getBitmap() {
    // Returned as is, so callers see pixels written by later draws; it is null until
    // _recreateBuffer runs with a non-zero size.
    return bitmap;
  }

  @InvokeByNative
  private float[] _getLineDash() {
    // Returns the stored array itself, so an odd list comes back doubled: setting [5, 10, 15]
    // returns six entries.
    return dashArray;
  }

  @InvokeByNative
  private Bitmap _recreateTmpBitmap(int width, int height) {
    // Reuses the earlier allocation where it is large enough; the returned bitmap is always
    // cleared to transparent.
    tmpBitmap = resizeBitmap(tmpBitmap, width, height);
    return tmpBitmap;
  }

  @InvokeByNative
  private void _setGlobalAlpha(float alpha) {
    // Not applied to the paint; beginLayer reads it on each draw and opens an alpha layer when it
    // is not 1.
    globalAlpha = alpha;
  }

  @InvokeByNative
  private void _setFillStyle(float r, float g, float b, float a) {
    // Channels are scaled from 0–1 and rounded up, e.g. 0.5 gives ceil(127.5) = 128.
    fillR = (int) Math.ceil(r * 255f);
    fillG = (int) Math.ceil(g * 255f);
    fillB = (int) Math.ceil(b * 255f);
    fillAlpha = (int) Math.ceil(a * 255f);
    // Clearing comes after storing the colour, so a later applyShader finds no gradient or pattern
    // and falls back to these RGBA values.
    clearStyle(true);
  }

  @InvokeByNative
  private void _setGlobalCompositeOperation(String operation) {
    compositeOperation = operation;
  }

  @InvokeByNative
  private void _setLineCap(String cap) {
    lineCap = cap;
  }

  @InvokeByNative
  private void _setLineDashOffset(float offset) {
    lineDashOffset = offset;
  }

  @InvokeByNative
  private void _setLineJoin(String join) {
    lineJoin = join;
  }

  @InvokeByNative
  private void _setLineWidth(float width) {
    lineWidth = width;
  }

  @InvokeByNative
  private void _setMiterLimit(float limit) {
    miterLimit = limit;
  }

  @InvokeByNative
  private void _setShadowBlur(float blur) {
    // The stored value is half the requested blur, e.g. 10 becomes a 5 pixel radius passed to
    // setShadowLayer.
    shadowBlur = blur * .5f;
  }

  @InvokeByNative
  private void _setShadowOffsetX(float offsetX) {
    shadowOffsetX = offsetX;
  }

  @InvokeByNative
  private void _setShadowOffsetY(float offsetY) {
    shadowOffsetY = offsetY;
  }

  @InvokeByNative
  private void _setTextAlign(int align) {
    // Codes follow the field comment: 0 start, 1 center, 2 end; any other value behaves as start
    // in alignPoint.
    textAlign = align;
  }

  @InvokeByNative
  private void _setTextBaseline(int baseline) {
    textBaseline = baseline;
  }

  @InvokeByNative
  private void _applyStyleLinear(boolean isFill, float startX, float startY, float endX, float endY, float[] offsets, int[] colors) {
    // Drops any previous pattern or radial style on this side so the new gradient is the only one
    // applyShader sees.
    clearStyle(isFill);

    if (isFill) {
      // CLAMP extends the end colours beyond the gradient line in both directions.
      fillGradient = new LinearGradient(startX, startY, endX, endY, colors, offsets, Shader.TileMode.CLAMP);
    } else {
      strokeGradient = new LinearGradient(startX, startY, endX, endY, colors, offsets, Shader.TileMode.CLAMP);
    }
  }

  @InvokeByNative
  private void _applyStylePattern(boolean isFill, String repetition, byte[] data, float width, float height) {
    clearStyle(isFill);
    // Sizes are truncated, e.g. 10.7 becomes 10, and data must hold at least W*H*4 bytes for
    // copyPixelsFromBuffer to succeed.
    int W = (int) width;
    int H = (int) height;

    Bitmap pureRGB = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
    pureRGB.copyPixelsFromBuffer(ByteBuffer.wrap(data));

    if (isFill) {
      // The shader always tiles in both directions; the repeat-x, repeat-y and no-repeat modes are
      // emulated later by clipToPattern using the stored repetition and size.
      fillShader = new BitmapShader(pureRGB, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
      fillPatternInfo = new PatternInfo(repetition, W, H);
    } else {
      strokeShader = new BitmapShader(pureRGB, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
      strokePatternInfo = new PatternInfo(repetition, W, H);
    }
  }

  @InvokeByNative
  private void _applyStyleRadial(boolean isFill, float x0, float y0, float r0, float x1, float y1, float r1, float[] offsets, int[] colors) {
    clearStyle(isFill);

    // Only the parameters are stored; drawWithGradient turns them into circles and colours at draw
    // time.
    final RadialGradientInfo radial = new RadialGradientInfo(x0, y0, r0, x1, y1, r1, offsets, colors);

    if (isFill) {
      fillRadial = radial;
    } else {
      strokeRadial = radial;
    }
  }

  @InvokeByNative
  private void _arc(float cx, float cy, float radius, float aStartAngle, float aEndAngle, boolean aAntiClockwise) {
    RectF rectF = new RectF();
    rectF.left = cx - radius;
    rectF.top = cy - radius;
    rectF.right = cx + radius;
    rectF.bottom = cy + radius;
    // Angles come in as radians and leave as degrees, e.g. 0 to π/2 clockwise gives start 0 and
    // sweep 90.
    ArcAngles keys = computeArcAngles(aStartAngle, aEndAngle, aAntiClockwise);
    final float startAngle = keys.startAngle;
    final float sweepAngle = keys.sweepAngle;

    // 绘制路径
    if (Math.abs(sweepAngle) >= 360) {
      // arcTo treats a 360 degree sweep as 0, so a full circle is drawn as two half arcs.
      final float half = sweepAngle / 2;
      // Path.arcTo joins the previous point to the arc start with a straight line, which connects
      // an existing subpath to the arc.
      path.arcTo(rectF, startAngle, half);
      path.arcTo(rectF, startAngle + half, half);
    } else {
      path.arcTo(rectF, startAngle, sweepAngle);
    }

    // update current point.
    final float endAngle = (float) Math.toRadians(startAngle + sweepAngle);
    updateCurrentPoint(
        (float) (cx + radius * Math.cos(endAngle)),
        (float) (cy + radius * Math.sin(endAngle))
    );
  }

  @InvokeByNative
  private void _arcTo(float aX1, float aY1, float aX2, float aY2, float radius) {
    // currentPoint is stored in device space; mapping it through the inverse matrix brings it back
    // into the same space as the arguments.
    if (matrix != null) {
      Matrix matrix = new Matrix();
      if (this.matrix.invert(matrix)) {
        float[] resultPoints = new float[2];
        float[] srcPoints = new float[2];

        // transform to symbol space.
        srcPoints[0] = currentPoint.x;
        srcPoints[1] = currentPoint.y;
        matrix.mapPoints(resultPoints, srcPoints);
        // The inverse-mapped value is written back into currentPoint, and _arc later replaces it
        // with the arc end point.
        currentPoint.x = resultPoints[0];
        currentPoint.y = resultPoints[1];
      }
    }

    float startX = currentPoint.x;
    float startY = currentPoint.y;

    // Starts a new contour at the current point so the tangent line drawn by _arc's arcTo begins
    // there.
    path.moveTo(currentPoint.x, currentPoint.y);
    float diffY0 = startY - aY1;
    float diffX0 = startX - aX1;
    float diffY1 = aY2 - aY1;
    float diffX1 = aX2 - aX1;

    // The two products form the cross product of (P0 - P1) and (P2 - P1); its absolute value is
    // zero when the three points are collinear.
    float moveY0 = diffY0 * diffX1;
    float moveX0 = diffX0 * diffY1;

    float ruldD = Math.abs(moveX0 - moveY0);
    // is co-linear
    if (ruldD < Float.MIN_VALUE || radius == 0f) {
      _lineTo(aX1, aY1);
      return;
    }

    float o_sqrt = diffY0 * diffY0 + diffX0 * diffX0;
    float y_sqrt = diffY1 * diffY1 + diffX1 * diffX1;
    float ruld_dot = diffY0 * diffY1 + diffX0 * diffX1;

    double abs_o = Math.sqrt(o_sqrt);
    double abs_y = Math.sqrt(y_sqrt);
    // Moving r*|P0-P1|/|cross| along (P2 - P1) puts a point exactly r away from line P1-P0, and
    // the matching term does the same for the other line.
    float voc_o = (float) (radius * abs_o / ruldD);
    float voc_y = (float) (radius * abs_y / ruldD);

    // The sum of both offsets is r from each line, so it is the centre of the circle tangent to
    // both, relative to P1.
    float voc_x = voc_o * diffX1 + voc_y * diffX0;
    float voc_y1 = voc_o * diffY1 + voc_y * diffY0;

    // These scale factors give the tangent points on each line; subtracting the centre turns them
    // into vectors from the centre.
    float h_o = voc_y + voc_o * ruld_dot / o_sqrt;
    float h_y = voc_o + voc_y * ruld_dot / y_sqrt;

    float hx = h_o * diffX0 - voc_x;
    float hy = h_o * diffY0 - voc_y1;
    float hx1 = h_y * diffX1 - voc_x;
    float hy1 = h_y * diffY1 - voc_y1;

    // The angles from the centre to the two tangent points bound the arc; they are in radians, as
    // _arc expects.
    final float startAngle = (float) Math.atan2(hy, hx);
    final float endAngle = (float) Math.atan2(hy1, hx1);

    // The sign of the cross product picks the direction, so the arc follows the shorter turn
    // between the two lines.
    _arc(
        voc_x + aX1,
        voc_y1 + aY1,
        radius,
        startAngle,
        endAngle,
        diffX0 * diffY1 > diffX1 * diffY0
    );
  }

  @InvokeByNative
  private void _beginPath() {
    // The path object is created once and reset on later calls, so one allocation serves every
    // path.
    if (path == null) {
      path = new Path();
    }
    path.reset();
    // Passing (0, 0) still maps it through the matrix, so under a translation the stored current
    // point becomes the translation.
    updateCurrentPoint(0, 0);
  }

  @InvokeByNative
  private void _bezierCurveTo(float cp1x, float cp1y, float cp2x, float cp2y, float x, float y) {
    path.cubicTo(cp1x, cp1y, cp2x, cp2y, x, y);
    updateCurrentPoint(x, y);
  }

  @InvokeByNative
  private void _clearRect(float left, float top, float width, float height) {
    Paint paint = new Paint();
    // CLEAR writes transparent pixels whatever globalAlpha and the composite operation are; the
    // rectangle is still transformed by the matrix and limited by the clip.
    PorterDuffXfermode xFermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    paint.setXfermode(xFermode);
    canvas.drawRect(left, top, left + width, top + height, paint);
  }

  @InvokeByNative
  private void _clip(String style) {
    // Strings other than "evenodd" and "nonzero" keep the previous fill rule.
    switch (style) {
      case "evenodd":
        fillType = Path.FillType.EVEN_ODD;
        break;
      case "nonzero":
        fillType = Path.FillType.WINDING;
        break;
    }

    // The fill rule is updated even when there is no path, so it also applies to the next clip.
    if (path == null) {
      return;
    }

    path.setFillType(fillType);
    // clipPath intersects with the existing clip, so clips only narrow until _restoreContext
    // restores the canvas.
    canvas.clipPath(path);
  }

  @InvokeByNative
  private void _drawImage(
      Context2DJNI nativeImage,
      float sx, float sy, float sWidth, float sHeight,
      float dx, float dy, float dWidth, float dHeight
  ) {
    try {
      // The source is the buffer of another context instance, so images are drawn from other
      // contexts' bitmaps.
      Bitmap srcImage = nativeImage._getBitmap();
      Paint paint = new Paint();
      applyComposite(paint);

      // pre-config.
      paint.setShadowLayer(shadowBlur, shadowOffsetX, shadowOffsetY, Color.argb(shadowAlpha, shadowR, shadowG, shadowB));

      // A negative width or height is turned into a normal rectangle by swapping edges, e.g. sx =
      // 50, sWidth = -20 gives left 30 and right 50.
      float sRight = sx + sWidth;
      float sLeft;
      if (sx < sRight) {
        sLeft = sx;
      } else {
        sLeft = sRight;
        sRight = sx;
      }
      float sBottom = sy + sHeight;
      float sTop;
      if (sy < sBottom) {
        sTop = sy;
      } else {
        sTop = sBottom;
        sBottom = sy;
      }
      // Source edges are truncated to whole pixels, while the destination keeps float precision.
      Rect src = new Rect((int) sLeft, (int) sTop, (int) sRight, (int) sBottom);
      float dRight = dx + dWidth;
      float dLeft;
      if (dx < dRight) {
        dLeft = dx;
      } else {
        dLeft = dRight;
        dRight = dx;
      }
      float dBottom = dy + dHeight;
      float dTop;
      if (dy < dBottom) {
        dTop = dy;
      } else {
        dTop = dBottom;
        dBottom = dy;
      }
      RectF dst = new RectF(dLeft, dTop, dRight, dBottom);

      canvas.drawBitmap(srcImage, src, dst, paint);
    } catch (Exception e) {
      Log.e("fin_context2d_jni", "exception=" + e.getMessage());
    }
  }

  @InvokeByNative
  private void _drawImageTmpBitmap(float sx, float sy, float sWidth, float sHeight, float dx, float dy, float dWidth, float dHeight) {
    try {
      // Same normalisation as _drawImage, but the source is the tmpBitmap last returned by
      // _recreateTmpBitmap.
      Bitmap srcImage = tmpBitmap;
      Paint paint = new Paint();
      applyComposite(paint);

      // pre-config.
      paint.setShadowLayer(shadowBlur, shadowOffsetX, shadowOffsetY, Color.argb(shadowAlpha, shadowR, shadowG, shadowB));

      float sRight = sx + sWidth;
      float sLeft;
      if (sx < sRight) {
        sLeft = sx;
      } else {
        sLeft = sRight;
        sRight = sx;
      }
      float sBottom = sy + sHeight;
      float sTop;
      if (sy < sBottom) {
        sTop = sy;
      } else {
        sTop = sBottom;
        sBottom = sy;
      }
      Rect src = new Rect((int) sLeft, (int) sTop, (int) sRight, (int) sBottom);
      float dRight = dx + dWidth;
      float dLeft;
      if (dx < dRight) {
        dLeft = dx;
      } else {
        dLeft = dRight;
        dRight = dx;
      }
      float dBottom = dy + dHeight;
      float dTop;
      if (dy < dBottom) {
        dTop = dy;
      } else {
        dTop = dBottom;
        dBottom = dy;
      }
      RectF dst = new RectF(dLeft, dTop, dRight, dBottom);

      canvas.drawBitmap(srcImage, src, dst, paint);
    } catch (Exception e) {
      Log.e("fin_context2d_jni", "exception=" + e.getMessage());
    }
  }

  @InvokeByNative
  private void _ellipse(
      float cx, float cy, float radiusX, float radiusY,
      float rotate, float aStartAngle, float aEndAngle, boolean aAntiClockwise
  ) {
    // 绘制ellipse逻辑：
    // 第一步：绘制一段椭圆弧并按rotate旋转
    // 第二步：连线到变形后的起始点
    // 第三步：变形当前点，并移动到当前点
    RectF rectF = new RectF();
    rectF.left = cx - radiusX;
    rectF.top = cy - radiusY;
    rectF.right = cx + radiusX;
    rectF.bottom = cy + radiusY;
    ArcAngles keys = computeArcAngles(aStartAngle, aEndAngle, aAntiClockwise);
    final float startAngle = keys.startAngle;
    final float sweepAngle = keys.sweepAngle;

    // 第一步：绘制一段椭圆弧并按rotate旋转
    Path arcPath = new Path();
    arcPath.arcTo(rectF, startAngle, sweepAngle);
    Matrix matrix1 = new Matrix();
    // rotate arrives in radians and turns about the ellipse centre.
    matrix1.setRotate((float) Math.toDegrees(rotate), cx, cy);
    arcPath.transform(matrix1);

    // 第二步：连线到变形后的起始点
    float startX = (float) Math.toRadians(startAngle);
    float px = (float) (cx + radiusX * Math.cos(startX));
    float py = (float) (cy + radiusY * Math.sin(startX));

    float[] srcPoints1 = new float[2];
    float[] resultPoints1 = new float[2];
    srcPoints1[0] = px;
    srcPoints1[1] = py;
    matrix1.mapPoints(resultPoints1, srcPoints1);

    // Joins the existing path to the rotated arc start, which Path.addPath would not do by itself.
    path.lineTo(resultPoints1[0], resultPoints1[1]);

    // 第三步：变形当前点，并移动到当前点
    final float endAngle = (float) Math.toRadians(startAngle + sweepAngle);
    float fx = (float) (cx + radiusX * Math.cos(endAngle));
    float fy = (float) (cy + radiusY * Math.sin(endAngle));

    float[] srcPoints2 = new float[2];
    float[] resultPoints2 = new float[2];
    srcPoints2[0] = fx;
    srcPoints2[1] = fy;
    matrix1.mapPoints(resultPoints2, srcPoints2);
    updateCurrentPoint(resultPoints2[0], resultPoints2[1]);

    // The arc is appended after the joining line, then moveTo leaves the path at the arc end so
    // the next segment continues from there.
    path.addPath(arcPath);
    path.moveTo(resultPoints2[0], resultPoints2[1]);
  }

  @InvokeByNative
  private void _fill() {
    // Paint and path are created lazily, so filling before any path command draws an empty path
    // instead of failing.
    if (sharedPaint == null) {
      sharedPaint = new Paint();
    }
    if (path == null) {
      path = new Path();
    }
    // Fills use no anti-aliasing, unlike _fillRect and _stroke.
    sharedPaint.setAntiAlias(false);
    applyShader(sharedPaint, true);
    sharedPaint.setShadowLayer(shadowBlur, shadowOffsetX, shadowOffsetY, Color.argb(shadowAlpha, shadowR, shadowG, shadowB));
    sharedPaint.setStyle(Paint.Style.FILL);
    applyComposite(sharedPaint);

    // begin set composite or patterns.
    canvas.save();
    final RectF clipBounds = new RectF();
    path.computeBounds(clipBounds, false);
    // Bounds are computed without control-point accuracy; they only limit the alpha layer and the
    // pattern clip.
    beginLayer(clipBounds);
    clipToPattern(clipBounds, true);
    if (fillRadial != null) {
      drawWithGradient(true, null, path, sharedPaint, null);
    } else {
      canvas.drawPath(path, sharedPaint);
    }
    // The layer is closed before canvas.restore because it was opened after the save;
    // restoreToCount brings the canvas back to the count it had when the layer was opened.
    restoreLayer();
    canvas.restore();
    // sharedPaint is reused by _stroke, so its transfer mode is set back to SRC_OVER.
    resetComposite(sharedPaint);
  }

  @InvokeByNative
  private void _fillRect(float x, float y, float width, float height) {
    Paint paint = new Paint();
    paint.setAntiAlias(true);
    applyShader(paint, true);
    paint.setStyle(Paint.Style.FILL);
    applyComposite(paint);
    paint.setShadowLayer(shadowBlur, shadowOffsetX, shadowOffsetY, Color.argb(shadowAlpha, shadowR, shadowG, shadowB));

    canvas.save();
    RectF rect = new RectF(x, y, x + width, y + height);

    // The pattern clip is set before the alpha layer here, while _fill opens the layer first; both
    // are undone by restoreLayer and canvas.restore.
    clipToPattern(rect, true);
    beginLayer(rect);

    if (fillRadial != null) {
      drawWithGradient(true, rect, null, paint, null);
    } else {
      canvas.drawRect(rect, paint);
    }

    restoreLayer();
    canvas.restore();
  }

  @InvokeByNative
  private void _fillText(String text, float x, float y, float maxWidth, boolean useMaxWidth) {
    ensureTextPaint();

    // Text bounds are not known yet, so the alpha layer covers the whole canvas.
    final RectF clipBounds = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
    beginLayer(clipBounds);
    applyShader(textPaint, true);
    textPaint.setShadowLayer(shadowBlur, shadowOffsetX, shadowOffsetY, Color.argb(shadowAlpha, shadowR, shadowG, shadowB));
    textPaint.setStyle(Paint.Style.FILL);
    // applyMaxWidth may shrink text horizontally; the scale is reset to 1 after drawing so later
    // measurements and draws are not affected.
    if (useMaxWidth) {
      applyMaxWidth(textPaint, text, maxWidth);
    }

    Vec2 point = alignPoint(new Vec2(x, y), text);

    // Together with alignPoint this cancels out for baseline code 3: adding then subtracting the
    // descent leaves text drawn at the given y.
    point.y = point.y - textPaint.getFontMetrics().descent;

    applyComposite(textPaint);

    if (fillRadial != null) {
      drawWithGradient(true, null, null, textPaint, new TextDrawArgs(text, point.x, point.y, textPaint));
    } else {
      canvas.drawText(text, point.x, point.y, textPaint);
    }

    if (useMaxWidth) {
      if (textPaint.getTextScaleX() != 1.0f) {
        textPaint.setTextScaleX(1.0f);
      }
    }

    restoreLayer();
    resetComposite(textPaint);
  }

  @InvokeByNative
  private void _lineTo(float x, float y) {
    // Like the other path commands this needs a path from _beginPath or _rect, and it records the
    // end as the new current point.
    path.lineTo(x, y);
    updateCurrentPoint(x, y);
  }

  @InvokeByNative
  private float _measureText(String text) {
    ensureTextPaint();
    // The result reflects the paint's current horizontal text scale, which callers keep at 1
    // except while drawing.
    return textPaint.measureText(text);
  }

  @InvokeByNative
  private void _moveTo(float x, float y) {
    path.moveTo(x, y);
    updateCurrentPoint(x, y);
  }

  @InvokeByNative
  private void _quadraticCurveTo(float cpx, float cpy, float x, float y) {
    path.quadTo(cpx, cpy, x, y);
    updateCurrentPoint(x, y);
  }

  @InvokeByNative
  private void _recreateBuffer(float width, float height, int alphabetic) {
    // State is reset first, so even a zero-size request clears styles, transform and the save
    // stack.
    resetState(alphabetic);

    // A zero size leaves the previous bitmap attached to the canvas.
    if (width == 0 || height == 0) {
      return;
    }

    // Fractional sizes round up, e.g. 100.2 becomes 101 pixels.
    int sWidth = (int) Math.ceil(width);
    int sHeight = (int) Math.ceil(height);

    bitmap = resizeBitmap(bitmap, sWidth, sHeight);

    canvas.setBitmap(bitmap);
  }

  @InvokeByNative
  private void _rect(float x, float y, float width, float height) {
    if (path == null) {
      // Lets a rectangle be added without an explicit _beginPath.
      _beginPath();
    }
    path.addRect(x, y, x + width, y + height, Path.Direction.CW);
    // The current point becomes the rectangle's top-left corner.
    updateCurrentPoint(x, y);
  }

  @InvokeByNative
  private void _resetTransform() {
    matrix.reset(); // reset to Matrix.Identity
    // canvas.setMatrix replaces the canvas transform, so the Java matrix is the only record of it.
    canvas.setMatrix(matrix);
  }

  @InvokeByNative
  private void _restoreContext() {
    // A save count of 1 means nothing was saved, so an unmatched restore does nothing.
    if (canvas.getSaveCount() <= 1) {
      return;
    }
    canvas.restore();

    // javascript's side support.
    restoreState();
  }

  @InvokeByNative
  private void _rotate(float angle) {
    // Angles arrive in radians; preRotate applies the rotation before the existing transform, in
    // user space.
    matrix.preRotate((float) Math.toDegrees(angle));
    canvas.setMatrix(matrix);
  }

  @InvokeByNative
  private void _saveContext() {
    // The Java snapshot and the canvas save are taken together so _restoreContext can pop both.
    saveState();
    canvas.save();
  }

  @InvokeByNative
  private void _scale(float x, float y) {
    matrix.preScale(x, y);
    canvas.setMatrix(matrix);
  }

  @InvokeByNative
  private void _setLineDash(float[] dash) {
    if (dash == null) {
      dashArray = null;
      return;
    }

    // an odd-length dash list is repeated once to make it even
    int resetArrayLength = dash.length;
    // DashPathEffect needs an even number of intervals of at least two, so an odd list is
    // repeated, e.g. [5, 10, 15] becomes [5, 10, 15, 5, 10, 15].
    boolean needReset = dash.length % 2 > 0;
    if (needReset) {
      resetArrayLength = dash.length * 2;
    }

    // A new array is allocated on each call, so snapshots in stateStack that share the old array
    // keep their values.
    dashArray = new float[resetArrayLength];
    System.arraycopy(dash, 0, dashArray, 0, dash.length);
    if (needReset) {
      System.arraycopy(dash, 0, dashArray, dash.length, dash.length);
    }
  }

  @InvokeByNative
  private void _setShadowColor(float r, float g, float b, float a) {
    // Same 0–1 to 0–255 rounding-up conversion as the fill and stroke colours.
    shadowR = (int) Math.ceil(r * 255f);
    shadowG = (int) Math.ceil(g * 255f);
    shadowB = (int) Math.ceil(b * 255f);
    shadowAlpha = (int) Math.ceil(a * 255f);
  }

  @InvokeByNative
  private void _setStrokeStyle(float r, float g, float b, float a) {
    strokeR = (int) Math.ceil(r * 255f);
    strokeG = (int) Math.ceil(g * 255f);
    strokeB = (int) Math.ceil(b * 255f);
    strokeAlpha = (int) Math.ceil(a * 255f);
    // Clears stroke gradient, pattern and radial so the solid stroke colour takes effect.
    clearStyle(false);
  }

  @InvokeByNative
  private void _setTransform(float m11, float m12, float m21, float m22, float dx, float dy) {
    matrix.reset();
    // Android matrices are row-major, so these values give x' = m11*x + m21*y + dx and y' = m12*x
    // + m22*y + dy; e.g. (1, 0, 0, 1, 10, 20) is a translation by (10, 20).
    matrix.setValues(new float[]{m11, m21, dx, m12, m22, dy, 0f, 0f, 1f});
    canvas.setMatrix(matrix);
  }

  @InvokeByNative
  private void _stroke() {
    if (sharedPaint == null) {
      sharedPaint = new Paint();
    }
    if (path == null) {
      path = new Path();
    }
    // Strokes are anti-aliased, unlike fills.
    sharedPaint.setAntiAlias(true);
    applyStrokeStyle(sharedPaint);
    applyComposite(sharedPaint);

    canvas.save();
    final RectF clipBounds = new RectF();
    path.computeBounds(clipBounds, false);
    // For strokes the pattern clip comes before the alpha layer, the same order as _fillRect.
    clipToPattern(clipBounds, false);
    beginLayer(clipBounds);
    if (strokeRadial != null) {
      drawWithGradient(false, null, path, sharedPaint, null);
    } else {
      canvas.drawPath(path, sharedPaint);
    }
    restoreLayer();
    canvas.restore();
    resetComposite(sharedPaint);
  }

  @InvokeByNative
  private void _strokeText(String text, float x, float y, float maxWidth, boolean useMaxWidth) {
    ensureTextPaint();

    // As with _fillText, the alpha layer spans the whole canvas since text bounds are not known
    // beforehand.
    final RectF clipBounds = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
    beginLayer(clipBounds);
    applyStrokeStyle(textPaint);

    if (useMaxWidth) {
      applyMaxWidth(textPaint, text, maxWidth);
    }

    Vec2 point = alignPoint(new Vec2(x, y), text);

    // The descent offset is removed after alignment, as in _fillText.
    point.y = point.y - textPaint.getFontMetrics().descent;

    if (strokeRadial != null) {
      drawWithGradient(false, null, null, textPaint, new TextDrawArgs(text, point.x, point.y, textPaint));
    } else {
      canvas.drawText(text, point.x, point.y, textPaint);
    }

    // Resets the scale set by applyMaxWidth so the cached textPaint returns to normal width.
    if (useMaxWidth) {
      if (textPaint.getTextScaleX() != 1.0f) {
        textPaint.setTextScaleX(1.0f);
      }
    }

    restoreLayer();
  }

  @InvokeByNative
  private void _transform(float m11, float m12, float m21, float m22, float dx, float dy) {
    Matrix t = new Matrix();
    t.setValues(new float[]{m11, m21, dx, m12, m22, dy, 0f, 0f, 1f});
    // preConcat applies the new matrix to points before the existing transform, so it acts in the
    // current user space.
    matrix.preConcat(t);
    canvas.setMatrix(matrix);
  }

  @InvokeByNative
  private void _translate(float x, float y) {
    matrix.preTranslate(x, y);
    canvas.setMatrix(matrix);
  }

  @InvokeByNative
  private void _updateFont(String fontFamily, float fontSize, boolean useBold, boolean isItalic, boolean isTilt, boolean isSmallCaps) {
    this.fontFamily = fontFamily;
    this.fontSize = fontSize;
    this.useBold = useBold;
    this.isItalic = isItalic;
    this.isTilt = isTilt;
    this.isSmallCaps = isSmallCaps;
    // Only the fields change here; ensureTextPaint rebuilds the paint on the next text call.
    textPaint = null;
  }

  private void applyComposite(Paint paint) {
    // Porter-Duff
    PorterDuff.Mode mode = PorterDuff.Mode.SRC_OVER;
    // Canvas composite names are mapped to Porter-Duff modes; "source-over" and any name not
    // listed fall back to SRC_OVER.
    switch (compositeOperation) {
      case "source-in":
        mode = PorterDuff.Mode.SRC_IN;
        break;
      case "source-out":
        mode = PorterDuff.Mode.SRC_OUT;
        break;
      case "source-atop":
        mode = PorterDuff.Mode.SRC_ATOP;
        break;
      case "destination-over":
        mode = PorterDuff.Mode.DST_OVER;
        break;
      case "destination-in":
        mode = PorterDuff.Mode.DST_IN;
        break;
      case "destination-out":
        mode = PorterDuff.Mode.DST_OUT;
        break;
      case "destination-atop":
        mode = PorterDuff.Mode.DST_ATOP;
        break;
      case "xor":
        mode = PorterDuff.Mode.XOR;
        break;
      case "darken":
        mode = PorterDuff.Mode.DARKEN;
        break;
      case "lighten":
        mode = PorterDuff.Mode.LIGHTEN;
        break;
      case "screen":
        mode = PorterDuff.Mode.SCREEN;
        break;
      case "overlay":
        mode = PorterDuff.Mode.OVERLAY;
        break;
      default:
        break;
    }

    paint.setXfermode(new PorterDuffXfermode(mode));
  }

  private void applyDash(Paint paint) {
    if (paint == null) {
      return;
    }
    // A null or empty dash list removes any dash effect left on the reused paint.
    if (dashArray == null || dashArray.length == 0) {
      paint.setPathEffect(null);
      return;
    }

    paint.setPathEffect(new DashPathEffect(dashArray, lineDashOffset));
  }

  private void applyLineCap(Paint paint) {
    // An unrecognised cap name leaves the paint's previous cap unchanged; applyLineJoin behaves
    // the same way for joins.
    switch (lineCap) {
      case "butt":
        paint.setStrokeCap(Paint.Cap.BUTT);
        break;
      case "round":
        paint.setStrokeCap(Paint.Cap.ROUND);
        break;
      case "square":
        paint.setStrokeCap(Paint.Cap.SQUARE);
        break;
    }
  }

  private void applyLineJoin(Paint paint) {
    switch (lineJoin) {
      case "bevel":
        paint.setStrokeJoin(Paint.Join.BEVEL);
        break;
      case "miter":
        paint.setStrokeJoin(Paint.Join.MITER);
        break;
      case "round":
        paint.setStrokeJoin(Paint.Join.ROUND);
        break;
    }
  }

  private void applyStrokeStyle(Paint paint) {
    // Colour or shader is set first; width, miter, cap, join and dash follow because a reused
    // paint may still carry settings from the previous stroke.
    applyShader(paint, false);
    paint.setShadowLayer(shadowBlur, shadowOffsetX, shadowOffsetY, Color.argb(shadowAlpha, shadowR, shadowG, shadowB));
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeMiter(this.miterLimit);
    paint.setStrokeWidth(this.lineWidth);

    applyLineCap(paint);
    applyLineJoin(paint);
    applyDash(paint);
  }

  private void saveState() {
    final SavedState state = new SavedState();
    // The matrix is copied because the live one is modified in place; the other objects are stored
    // by reference since setters replace them instead of mutating them.
    state.matrix = new Matrix(matrix);

    state.strokeAlpha = strokeAlpha;
    state.strokeB = strokeB;
    state.strokeG = strokeG;
    state.strokeR = strokeR;
    state.strokeGradient = strokeGradient;
    state.strokeShader = strokeShader;
    state.strokePatternInfo = strokePatternInfo;
    state.fillAlpha = fillAlpha;
    state.fillB = fillB;
    state.fillG = fillG;
    state.fillR = fillR;
    state.fillGradient = fillGradient;
    state.fillShader = fillShader;
    state.fillPatternInfo = fillPatternInfo;
    state.strokeRadial = strokeRadial;
    state.fillRadial = fillRadial;

    state.shadowR = shadowR;
    state.shadowG = shadowG;
    state.shadowB = shadowB;
    state.shadowAlpha = shadowAlpha;
    state.shadowBlur = shadowBlur;
    state.shadowOffsetX = shadowOffsetX;
    state.shadowOffsetY = shadowOffsetY;

    // text-render.
    state.lineWidth = lineWidth;
    state.lineCap = lineCap;
    state.lineJoin = lineJoin;
    state.fontFamily = fontFamily;
    state.fontSize = fontSize;
    state.useBold = useBold;
    state.isItalic = isItalic;
    state.isTilt = isTilt;
    state.isSmallCaps = isSmallCaps;
    state.textAlign = textAlign;
    state.textBaseline = textBaseline;

    state.lineDashOffset = lineDashOffset;
    state.dashArray = dashArray;
    state.miterLimit = miterLimit;

    state.compositeOperation = compositeOperation;
    state.globalAlpha = globalAlpha;

    stateStack.add(state);
  }

  private void resetState(int alphabetic) {
    // Clearing both sides removes gradients, patterns and radials, leaving the solid colours set
    // below.
    clearStyle(true);
    clearStyle(false);
    // Paints are dropped so the next draw rebuilds them from the reset fields.
    sharedPaint = null;
    textPaint = null;
    if (path != null) {
      path.reset();
      updateCurrentPoint(0, 0);
    }
    if (matrix != null) {
      // Resets to identity and pushes that to the canvas, since the canvas transform is not
      // cleared by anything else here.
      matrix.reset();
      canvas.setMatrix(matrix);
    }
    stateStack.clear();

    // NativeContext needs default values to support partial modification.
    textAlign = 0;
    // The default baseline comes from the caller rather than a fixed value.
    textBaseline = alphabetic;
    fillR = 0;
    fillG = 0;
    fillB = 0;
    fillAlpha = 255;
    strokeR = 0;
    strokeG = 0;
    strokeB = 0;
    strokeAlpha = 255;
    shadowR = 0;
    shadowG = 0;
    shadowB = 0;
    shadowAlpha = 0;
    shadowBlur = 0;
    shadowOffsetX = 0;
    shadowOffsetY = 0;
    fontFamily = "Arial";
    fontSize = 40f;

    lineWidth = 1.0f;
    useBold = false;
    isItalic = false;
    isTilt = false;
    isSmallCaps = false;
    lineCap = "butt";
    lineJoin = "miter";
    miterLimit = 10.0f;
    dashArray = null;
    lineDashOffset = 0f;
    compositeOperation = "source-over";
    globalAlpha = 1.0f;
    fillType = Path.FillType.WINDING;
    // Canvas rejects Region.Op.UNION clips from API 28 on, so this call is limited to older
    // releases.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
      canvas.clipPath(new Path(), Region.Op.UNION);
    }
  }

  private void restoreState() {
    int savedCount = stateStack.size();
    if (savedCount <= 0) {
      return;
    }
    final SavedState state = stateStack.get(savedCount - 1);

    // A fresh copy is installed so later transforms cannot change the stored snapshot.
    matrix = new Matrix(state.matrix);
    canvas.setMatrix(matrix);

    strokeAlpha = state.strokeAlpha;
    strokeB = state.strokeB;
    strokeG = state.strokeG;
    strokeR = state.strokeR;
    strokeGradient = state.strokeGradient;
    strokeShader = state.strokeShader;
    strokePatternInfo = state.strokePatternInfo;

    fillAlpha = state.fillAlpha;
    fillB = state.fillB;
    fillG = state.fillG;
    fillR = state.fillR;
    fillGradient = state.fillGradient;
    fillShader = state.fillShader;
    fillPatternInfo = state.fillPatternInfo;
    strokeRadial = state.strokeRadial;
    fillRadial = state.fillRadial;

    shadowR = state.shadowR;
    shadowG = state.shadowG;
    shadowB = state.shadowB;
    shadowAlpha = state.shadowAlpha;
    shadowBlur = state.shadowBlur;
    shadowOffsetX = state.shadowOffsetX;
    shadowOffsetY = state.shadowOffsetY;

    lineWidth = state.lineWidth;
    lineCap = state.lineCap;
    lineJoin = state.lineJoin;

    fontFamily = state.fontFamily;
    fontSize = state.fontSize;

    useBold = state.useBold;
    isItalic = state.isItalic;
    isTilt = state.isTilt;
    isSmallCaps = state.isSmallCaps;
    // Unlike _updateFont, which defers, the text paint is rebuilt here straight from the restored
    // font fields.
    textPaint = fontSet.createPaint(fontFamily, (int) fontSize, useBold, isItalic, isTilt, isSmallCaps);

    textAlign = state.textAlign;
    textBaseline = state.textBaseline;

    lineDashOffset = state.lineDashOffset;
    dashArray = state.dashArray;
    miterLimit = state.miterLimit;

    compositeOperation = state.compositeOperation;
    globalAlpha = state.globalAlpha;

    // The snapshot is removed last, after all its fields have been copied back.
    stateStack.remove(savedCount - 1);
  }

  private void updateCurrentPoint(float x, float y) {
    if (currentPoint == null) {
      currentPoint = new Vec2(x, y);
      return;
    }

    // The point is stored after mapping by the current matrix; e.g. with a translation of (10,
    // 20), updateCurrentPoint(0, 0) stores (10, 20).
    if (matrix != null) {
      float s[] = new float[2];
      float d[] = {x, y};
      // transform x,y into Affine transform to the current point
      matrix.mapPoints(s, d);
      x = s[0];
      y = s[1];
    }

    currentPoint.x = x;
    currentPoint.y = y;
  }

  private void beginLayer(RectF clipBounds) {
    // At full opacity no layer is needed and saveLayerCount stays -1, so restoreLayer does
    // nothing.
    if (Math.abs(globalAlpha - 1.0f) < Float.MIN_VALUE) {
      return;
    }

    // Alpha is scaled and truncated, e.g. 0.5 gives 127; the layer is limited to clipBounds.
    saveLayerCount = canvas.saveLayerAlpha(clipBounds, (int) (globalAlpha * 255f));
  }

  private void restoreLayer() {
    if (saveLayerCount < 0) {
      return;
    }

    canvas.restoreToCount(saveLayerCount);
    // Setting the sentinel back to -1 stops a second restoreLayer from popping saves made later.
    saveLayerCount = -1;
  }

  private void resetComposite(Paint paint) {
    if (paint == null) {
      return;
    }
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
  }

  private void applyShader(Paint paint, boolean isFill) {
    if (paint == null) {
      return;
    }

    // Priority per side is linear gradient, then pattern, then radial, then solid colour, though
    // clearStyle keeps at most one non-solid style set.
    if (isFill) {
      if (fillGradient != null) {
        paint.setShader(fillGradient);
      } else if (fillShader != null) {
        paint.setShader(fillShader);
      } else if (fillRadial != null) {
        // except for fillRadial.
      } else {
        paint.setShader(null);
        paint.setARGB(fillAlpha, fillR, fillG, fillB);
      }
    } else {
      if (strokeGradient != null) {
        paint.setShader(strokeGradient);
      } else if (strokeShader != null) {
        paint.setShader(strokeShader);
      } else if (strokeRadial != null) {
        // except for strokeRadial.
      } else {
        paint.setShader(null);
        paint.setARGB(strokeAlpha, strokeR, strokeG, strokeB);
      }
    }
  }

  private static Bitmap resizeBitmap(Bitmap old, int width, int height) {
    if (old == null) {
      return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    } else {
      int oldWidth = old.getWidth();
      int oldHeight = old.getHeight();

      // do resize when change size on creating canvas.
      if (width != oldWidth || height != oldHeight) {
        // Size in bytes for ARGB_8888 at 4 bytes per pixel; e.g. reusing a 100x100 bitmap (40000
        // bytes) for 50x80 needs 16000 bytes and is reconfigured, while 200x100 needs 80000 and is
        // recycled and replaced.
        int bitMapSize = width * height * 4;
        int byteCount = old.getAllocationByteCount();
        if (bitMapSize > byteCount) {
          old.recycle();
          old = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } else {
          old.reconfigure(width, height, Bitmap.Config.ARGB_8888);
          old.eraseColor(Color.TRANSPARENT);
        }
      } else {
        // Same size: the pixels are only cleared, so the caller always gets a transparent bitmap.
        old.eraseColor(Color.TRANSPARENT);
      }
      return old;
    }
  }

  /**
   * Picks the stop whose colour starts the segment containing x; with stops [0, 0.5, 1] and x =
   * 0.7, forward returns 1 and reverse returns 2; values below or above the range give 0 or the
   * last index.
   */
  private int findStopIndex(float x, float[] stops, boolean isReverse) {
    if (isReverse) {
      for (int i = stops.length - 1; i >= 0; i--) {
        if (stops[i] < x) {
          if (i == stops.length - 1) {
            return i;
          } else {
            return i + 1;
          }
        }
      }
      return 0;
    } else {
      for (int i = 0; i <= stops.length - 1; i++) {
        if (stops[i] > x) {
          if (i == 0) {
            return i;
          } else {
            return i - 1;
          }
        }
      }
      return stops.length - 1;
    }
  }

  /**
   * True only when the circle covers all four corners of rect, i.e. holds the whole rectangle;
   * e.g. centre (50, 50) with r = 80 covers (0, 0, 100, 100) since each corner is about 70.7 away.
   */
  private boolean isCircleInRect(float x0, float y0, float r0, RectF rect) {
    // These bounding-box tests reject quickly before the corner distance checks.
    if (x0 - r0 > rect.left) {
      return false;
    }
    if (x0 + r0 < rect.right) {
      return false;
    }
    if (y0 - r0 > rect.top) {
      return false;
    }
    if (y0 + r0 < rect.bottom) {
      return false;
    }

    if ((x0 - rect.left) * (x0 - rect.left) + (y0 - rect.top) * (y0 - rect.top) > r0 * r0) {
      return false;
    }
    if ((x0 - rect.left) * (x0 - rect.left) + (y0 - rect.bottom) * (y0 - rect.bottom) > r0 * r0) {
      return false;
    }
    if ((x0 - rect.right) * (x0 - rect.right) + (y0 - rect.top) * (y0 - rect.top) > r0 * r0) {
      return false;
    }
    if ((x0 - rect.right) * (x0 - rect.right) + (y0 - rect.bottom) * (y0 - rect.bottom) > r0 * r0) {
      return false;
    }
    return true;
  }

  private ArcAngles computeArcAngles(float startAngle, float endAngle, boolean anticlockwise) {
    // These flags are taken before angles are reduced, so a span wider than a full turn still
    // forces a full sweep.
    final boolean isTooLarge = (endAngle - startAngle) > Math.PI * 2;
    final boolean isTooSmall = (startAngle - endAngle) > Math.PI * 2;

    if (startAngle > (Math.PI * 2f)) {
      // reduce the angle.
      startAngle = startAngle % ((float) Math.PI * 2f);
    }
    if (endAngle > (Math.PI * 2f)) {
      // reduce the angle.
      endAngle = endAngle % ((float) Math.PI * 2f);
    }

    if (!anticlockwise) {
      if ((isTooLarge) || (startAngle > endAngle)) {
        // Clockwise arcs need end above start, e.g. start 3π/2 and end π/2 gives end 5π/2 and a
        // 180 degree sweep.
        endAngle += (float) Math.PI * 2f;
      } // cross zero point.
    } else {
      if (isTooSmall || (endAngle > startAngle)) {
        // Anticlockwise arcs need start above end, e.g. 0 to π/2 anticlockwise gives start 360
        // degrees and sweep -270.
        startAngle += Math.PI * 2;
      }
    }

    startAngle = (float) Math.toDegrees(startAngle);
    endAngle = (float) Math.toDegrees(endAngle);
    float sweepAngle = endAngle - startAngle;

    if (sweepAngle < -360) {
      // make sure between -360 to 360
      sweepAngle = -360;
    } else if (sweepAngle > 360) {
      sweepAngle = 360;
    }

    return new ArcAngles(startAngle, sweepAngle);
  }

  private void ensureTextPaint() {
    if (textPaint == null) {
      // The font size is truncated to an int, e.g. 15.6 gives a 15 pixel font.
      textPaint = fontSet.createPaint(fontFamily, (int) fontSize, useBold, isItalic, isTilt, isSmallCaps);
    }
  }

  private void clipToPattern(RectF clipBounds, boolean isFill) {
    PatternInfo info = isFill ? fillPatternInfo : strokePatternInfo;
    if (info == null) {
      return;
    }

    final String repetition = info.repetition;
    // Plain repeat needs no clip, since the shader already tiles in both directions.
    if (repetition.equals("repeat")) {
      return;
    }

    final RectF rect = new RectF(clipBounds.left, clipBounds.top, clipBounds.right, clipBounds.bottom);
    final float width = info.width;
    final float height = info.height;
    float maxHeight = Math.min(height, clipBounds.bottom - clipBounds.top);
    float maxWidth = Math.min(width, clipBounds.right - clipBounds.left);

    // The shader's tiles start at the coordinate origin, so the limits are absolute coordinates: a
    // 20x30 tile with bounds (5, 5, 100, 100) clips to (5, 5, 100, 30) for repeat-x and (5, 5, 20,
    // 30) for no-repeat.
    switch (repetition) {
      case "repeat-x":
        rect.bottom = maxHeight;
        break;
      case "repeat-y":
        rect.right = maxWidth;
        break;
      case "no-repeat":
        rect.bottom = maxHeight;
        rect.right = maxWidth;
        break;
      // An unknown repetition clips to the full draw bounds.
      default:
        break;
    }
    canvas.clipRect(rect);
  }

  // bisects the gradient parameter at which the interpolated circle stops covering the rect
  private float findRadialBound(RectF rect, RadialGradientInfo radial, float start, float end) {
    if (rect == null) {
      return 0;
    }
    float mid = (end + start) / 2f;
    // Here isReverse means the radius grows with the parameter, so covering circles lie at larger
    // values and the search keeps the lower half when the midpoint covers.
    boolean isReverse = radial.r1 - radial.r0 > 0;
    float x0 = (radial.x1 - radial.x0) * mid + radial.x0;
    float y0 = (radial.y1 - radial.y0) * mid + radial.y0;
    float r0 = (radial.r1 - radial.r0) * mid + radial.r0;

    boolean ansMid = isCircleInRect(x0, y0, r0, rect);
    // Stops once the interval is below 0.0001; from the -20..20 range used by drawWithGradient
    // this takes about 19 halvings.
    if (Math.abs(start - end) < 0.0001) {
      return end;
    }
    if (ansMid) {
      if (!isReverse) {
        start = mid;
      }
      if (isReverse) {
        end = mid;
      }
    } else {
      if (isReverse) {
        start = mid;
      }
      if (!isReverse) {
        end = mid;
      }
    }

    return findRadialBound(rect, radial, start, end);
  }

  private RectF resolveBounds(RectF rect, Path path, TextDrawArgs textArgs) {
    // no-copy
    if (rect != null) {
      // A supplied rect is returned itself, not a copy, so callers must not change the result.
      return rect;
    }
    RectF bounds = new RectF();
    if (path != null) {
      path.computeBounds(bounds, false);
      return bounds;
    }
    if (textArgs != null) {
      bounds.left = textArgs.x;
      Paint.FontMetrics metrics = textArgs.paint.getFontMetrics();
      bounds.top = textArgs.y + metrics.top;
      // Text bounds run from the metrics top to the y plus the full ascent-to-descent height, and
      // the width comes from measureText.
      bounds.bottom = textArgs.y + (metrics.descent - metrics.ascent);
      bounds.right = bounds.left + textArgs.paint.measureText(textArgs.text);
      return bounds;
    }
    return null;
  }

  private void drawWithGradient(boolean isFill, RectF rect, Path path, Paint paint, TextDrawArgs textArgs) {
    if (isFill && fillRadial == null) {
      return;
    }
    if (!isFill && strokeRadial == null) {
      return;
    }

    canvas.save();
    final Path ruldPath = new Path();
    boolean isReverse;

    RadialGradientInfo radial = isFill ? fillRadial : strokeRadial;

    // Here isReverse means circle 1's bounding box encloses circle 0's, so the loop walks the
    // parameter from end back to start.
    isReverse = radial.y1 - radial.r1 <= radial.y0 - radial.r0
        && radial.x1 - radial.r1 <= radial.x0 - radial.r0
        && radial.y1 + radial.r1 >= radial.y0 + radial.r0
        && radial.x1 + radial.r1 >= radial.x0 + radial.r0;

    // This is the parameter where the interpolated radius reaches zero, e.g. r0 = 10 and r1 = 50
    // give 10 / (10 - 50) = -0.25.
    float start = radial.r0 / (radial.r0 - radial.r1);
    // find the boundary value. (value for offsets)
    RectF bounds = resolveBounds(rect, path, textArgs);
    float end = findRadialBound(bounds, radial, -20, 20);
    // A positive zero-radius parameter becomes the upper limit and the covering bound, less 0.1,
    // the lower; otherwise the range is extended 0.1 past the bound.
    if (start > 0) {
      float first = start;
      start = end - 0.1f;
      end = first;
    } else {
      end += 0.1f;
    }

    // Steps of 0.01 in the gradient parameter; near-identical circles are skipped below so slow
    // changes do not redraw.
    final float smallStep = 0.01f;
    float begin = isReverse ? end : start;
    float last = isReverse ? start : end;
    float increase = isReverse ? -smallStep : smallStep;

    float last_x = -1;
    float last_y = -1;
    float last_r = -1;

    for (float index = begin; isReverse ? index >= last : index <= last; index += increase) {
      float x = radial.x0 + (radial.x1 - radial.x0) * index;
      float y = radial.y0 + (radial.y1 - radial.y0) * index;
      float r = radial.r0 + (radial.r1 - radial.r0) * index;

      // Circles with no radius or a centre at negative coordinates are skipped.
      if (r <= 0) {
        continue;
      }
      if (x < 0) {
        continue;
      }
      if (y < 0) {
        continue;
      }

      if (Math.abs(x - last_x) < 0.5f && Math.abs(y - last_y) < 0.5f && Math.abs(r - last_r) < 0.5f) {
        continue; // skip circles almost equal to the last one.
      }

      int index1 = findStopIndex(index, radial.offsets, isReverse);
      int color0 = radial.colors[index1];
      int index2 = isReverse ? index1 - 1 : index1 + 1;
      // The second stop index is kept in range, and parameters outside 0..1 use the first or last
      // stop.
      if (index2 < 0 || index < 0) {
        index2 = 0;
      }
      if (index2 >= radial.offsets.length - 1 || index > 1) {
        index2 = radial.offsets.length - 1;
      }

      int color1 = radial.colors[index2];
      // u is the fraction from stop index1 toward index2, e.g. stops 0 and 0.5 at parameter 0.2
      // give u = 0.4; equal indices give the plain stop colour.
      float u = index1 == index2 ? 1 : Math.abs(index - radial.offsets[index1]) / Math.abs(radial.offsets[index1] - radial.offsets[index2]);

      // interpolate between the two neighbouring stop colors.
      paint.setColor(Color.argb(
          (int) ((Color.alpha(color1) - Color.alpha(color0)) * u + Color.alpha(color0)),
          (int) ((Color.red(color1) - Color.red(color0)) * u + Color.red(color0)),
          (int) ((Color.green(color1) - Color.green(color0)) * u + Color.green(color0)),
          (int) ((Color.blue(color1) - Color.blue(color0)) * u + Color.blue(color0))
      ));
      ruldPath.reset();
      ruldPath.addCircle(x, y, r, Path.Direction.CW);

      // No save is made inside the loop, so each circle clip intersects with the clips of all
      // earlier circles and a circle only paints inside the ones before it.
      canvas.clipPath(ruldPath);
      if (rect != null) {
        canvas.drawRect(rect, paint);
      } else if (path != null) {
        canvas.drawPath(path, paint);
      } else if (textArgs != null) {
        if (bounds != null) {
          // For text the clip is also narrowed to the text bounds.
          canvas.clipRect(bounds);
        }
        canvas.drawText(textArgs.text, textArgs.x, textArgs.y, paint);
      }

      last_x = x;
      last_y = y;
      last_r = r;
    }

    // Pops the save taken at the start, removing every circle clip this call added.
    canvas.restore();
  }

  private void applyMaxWidth(TextPaint paint, String text, float maxWidth) {
    // A negative maximum width sets the horizontal scale to 0, so the text takes no width.
    if (maxWidth < 0) {
      paint.setTextScaleX(0.0f);
    } else {
      final float textWidth = _measureText(text);
      final float delta = textWidth - maxWidth;
      if (delta > Float.MIN_VALUE) {
        // Text wider than the limit is squeezed, e.g. 200 wide with maxWidth 150 gives scale 0.75;
        // narrower text keeps scale 1.
        paint.setTextScaleX(maxWidth / textWidth);
      }
    }
  }

  private TextBoxSize measureTextBox(String text) {
    ensureTextPaint();
    Paint.FontMetrics metrics = textPaint.getFontMetrics();
    float fWidth = _measureText(text);
    // ascent is negative in Android font metrics, so this difference is the full line height.
    float textHeight = metrics.descent - metrics.ascent;
    return new TextBoxSize(fWidth, textHeight);
  }

  private void clearStyle(boolean isFill) {
    if (isFill) {
      fillGradient = null;
      fillShader = null;
      fillPatternInfo = null;
      fillRadial = null;
    } else {
      strokeGradient = null;
      strokeShader = null;
      strokePatternInfo = null;
      strokeRadial = null;
    }
    // won't remove property (r, g, b, a)
  }

  private Vec2 alignPoint(Vec2 vec, String text) {
    final Vec2 point = new Vec2(vec);
    final TextBoxSize box = measureTextBox(text);
    final float width = box.width;
    final float height = box.height;
    // Code 1 shifts left by half the width, e.g. 120-wide text at x = 200 starts at 140; code 2
    // shifts by the full width.
    switch (textAlign) {
      case 1:
        point.x -= width / 2f;
        break;
      case 2:
        point.x -= width;
        break;
      default:
        break;
    }

    switch (textBaseline) {
      // Code 0 adds the full text height, e.g. y = 10, height 47 and descent 10 give 47 after the
      // caller subtracts the descent.
      case 0:
        point.y = point.y + height;
        break;
      case 1:
        point.y = point.y + height / 2f;
        break;
      // Code 3 adds the descent, which the caller subtracts again; it then continues into the
      // default branch, and codes other than 0, 1 and 3 leave y unchanged here.
      case 3:
        // adjust offset.
        point.y = point.y + textPaint.getFontMetrics().descent;
      default:
        break;
    }

    return point;
  }

}
