/*
 * Loads fonts under string keys and builds text paints for native callers. _loadTypeface stores
 * each key once. createPaint uses the typeface stored under the family name, and otherwise asks
 * the system for a typeface of that name. A loaded font is therefore only used after _loadTypeface
 * has stored it under the same name that later arrives as fontFamily.
 */
package com.syvonix.lib.game.jni;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import java.util.HashMap;

public class FontSetJNI {

    static { NativeInit(); }

    private native static void NativeInit();

    private final HashMap<String, Typeface> typefaces = new HashMap<>();

    FontSetJNI() {
    }

    @InvokeByNative
    private boolean _loadTypeface(Context context, String key, String source) {
        // A key that is already present returns true without reloading, so a second call with
        // another source keeps the first typeface.
        if (!this.typefaces.containsKey(key)) {
            try {
                Typeface typeface = null;
                if (source.startsWith("/")) {
                    typeface = Typeface.createFromFile(source);
                } else if (context != null) {
                    // A leading "@assets/" prefix is stripped, but relative paths without it are
                    // read from the assets too.
                    final boolean fromAssets = source.startsWith("@assets/");
                    if (fromAssets) source = source.substring(8);
                    typeface = Typeface.createFromAsset(context.getAssets(), source);
                }
                // With a relative source and a null context, no typeface is made and nothing is
                // stored, yet the method still returns true; only a thrown exception gives false.
                if (typeface != null)
                    this.typefaces.put(key, typeface);
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }
        return true;
    }

    @InvokeByNative
    private float _getTextLineHeight(String fontStyle, String fontWeight, float fontSize, String fontFamily, String fontVariant) {
        // Only the words "bold" and "italic" in any case select those styles; a weight such as
        // "700" stays normal.
        final boolean isBold = fontWeight.equalsIgnoreCase("bold");
        final boolean isItalic = fontStyle.equalsIgnoreCase("italic");
        final TextPaint paint = createPaint(fontFamily, fontSize, isBold, isItalic, false, false);
        final Paint.FontMetrics metrics = paint.getFontMetrics();
        // Ascent is negative, so for example ascent -30 and descent 8 give 8 + 30 + 1 = 39.
        return metrics.descent - metrics.ascent + 1;
    }

    TextPaint createPaint(String family, float fontSize, boolean useBold, boolean isItalic, boolean isTilt, boolean isSmallCaps) {
        final TextPaint paint = new TextPaint();
        paint.setTextSize(fontSize);
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);

        if (useBold) {
            final String fontName = family + "-Bold";
            paint.setFakeBoldText(true);
        }

        final Typeface newStrokeFont = typefaces.get(family);
        int style = Typeface.NORMAL;
        if (useBold && isItalic) {
            style = Typeface.BOLD_ITALIC;
        } else if (useBold) {
            style = Typeface.BOLD;
        } else if (isItalic) {
            style = Typeface.ITALIC;
        }
        if (newStrokeFont != null) {
            paint.setTypeface(Typeface.create(newStrokeFont, style));
        } else {
            paint.setTypeface(Typeface.create(family, style));
        }
        if (isTilt) {
            paint.setTextSkewX(-0.25f);
        }
        if (isSmallCaps)
            paint.setFontFeatureSettings("smcp");
        return paint;
    }

}
