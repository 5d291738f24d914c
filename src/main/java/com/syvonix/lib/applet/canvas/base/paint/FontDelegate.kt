/*
 * Parses a canvas font shorthand such as "italic bold 16px serif" into its parts and turns them
 * into an Android typeface and text size. parse sorts each space-separated token by the first
 * pattern it fully matches, and falls back to a shared default when no size or family is found.
 * toFont then joins createTypeface, which picks a typeface from style and weight, with
 * getTextSize, which converts the size string through the display metrics.
 */
package com.syvonix.lib.applet.canvas.base.paint

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.util.TypedValue
import com.syvonix.lib.applet.modules.ext.isNumeric
import com.syvonix.lib.applet.modules.log.FLog

data class FontDelegate(
    val style: String?,
    val variant: String?,
    val weight: String?,
    val stretch: String?,
    val size: String,
    val lineHeight: String?,
    val family: String
) {

    companion object {

        /**
         * parse returns this whenever size or family is missing. It is the same as the shorthand
         * "10px sans-serif".
         */
        val default = FontDelegate(
            "normal",
            "normal",
            "normal",
            null,
            "10px",
            null,
            "sans-serif"
        )

        private val styleRegex = Regex("normal|italic|oblique")
        private val variantRegex = Regex("normal|small-caps")
        private val weightRegex = Regex("normal|bold|100|200|300|400|500|600|700|800|900")
        private val stretchRegex =
            Regex("normal|ultra-condensed|extra-condensed|condensed|semi-condensed|semi-expanded|expanded|extra-expanded|ultra-expanded")
        /**
         * A size needs a unit. So "400" falls to the weight pattern, while "16px/20px" matches
         * neither size pattern and is added to the family.
         */
        private val sizeRegex = Regex("""\d+(\.\d+)?(px|em|rem|%)""")
        private val sizeOrNormalRegex = Regex("""\d+(\.\d+)?(px|em|rem|%)|normal""")
        private val anyRegex = Regex(".+")

        /**
         * 解析拼接的canvas-font字符串
         */
        fun parse(str: String): FontDelegate {
            var style: String? = null
            var variant: String? = null
            var weight: String? = null
            var stretch: String? = null
            var size: String? = null
            var lineHeight: String? = null
            var family: String? = null

            // Splits on single spaces. Empty tokens from repeated spaces match none of the
            // patterns. Leftover tokens are joined with single spaces to form a multi-word family.
            str.split(" ").forEach {
                // Order matters because the first matching pattern wins. "normal" is always taken
                // as style, and a later token of the same kind overwrites an earlier one. Example:
                // "bold 16px my font" yields weight bold, size 16px and family "my font".
                when {
                    styleRegex.matches(it) -> {
                        style = it
                    }
                    variantRegex.matches(it) -> {
                        variant = it
                    }
                    weightRegex.matches(it) -> {
                        weight = it
                    }
                    stretchRegex.matches(it) -> {
                        stretch = it
                    }
                    sizeRegex.matches(it) -> {
                        size = it
                    }
                    sizeOrNormalRegex.matches(it) -> {
                        lineHeight = it
                    }
                    anyRegex.matches(it) -> {
                        family = if (family == null) it else "$family $it"
                    }
                }
            }

            // For example, "bold serif" has no size and yields default.
            return if (size != null && family != null) {
                FontDelegate(
                    style,
                    variant,
                    weight,
                    stretch,
                    size!!,
                    lineHeight,
                    family!!
                )
            } else {
                default
            }
        }

    }

    fun toFont(context: Context): PaintProperties.Font {
        return PaintProperties.Font(
            createTypeface(context),
            getTextSize(context)
        )
    }

    fun createTypeface(context: Context): Typeface {
        return when {
            // Font file names load from the assets fonts folder, and a missing file makes
            // createFromAsset throw.
            family.endsWith(".ttf") || family.endsWith(".otf") -> {
                Typeface.createFromAsset(context.assets, "fonts/$family")
            }
            // Numeric weights with style italic, normal or none go through withWeight. Other
            // styles, such as oblique, skip these branches.
            style == "italic" && weight != null && weight.isNumeric() -> {
                withWeight(
                    Typeface.create(family, Typeface.ITALIC),
                    weight.toInt(),
                    true
                )
            }
            style == "normal" && weight != null && weight.isNumeric() -> {
                withWeight(
                    Typeface.create(family, Typeface.NORMAL),
                    weight.toInt(),
                    false
                )
            }
            style == null && weight != null && weight.isNumeric() -> {
                withWeight(
                    Typeface.create(family, Typeface.NORMAL),
                    weight.toInt(),
                    false
                )
            }
            else -> {
                // Keyword weights map to the four basic Android styles. Any other combination,
                // such as oblique or a numeric weight with oblique, gets Typeface.DEFAULT without
                // the requested family.
                when {
                    style == "italic" && weight == "bold" -> {
                        Typeface.create(family, Typeface.BOLD_ITALIC)
                    }
                    style == "italic" && (weight == "normal" || weight == null) -> {
                        Typeface.create(family, Typeface.ITALIC)
                    }
                    style == "normal" && (weight == "bold") -> {
                        Typeface.create(family, Typeface.BOLD)
                    }
                    style == "normal" && (weight == "normal" || weight == null) -> {
                        Typeface.create(family, Typeface.NORMAL)
                    }
                    style == null && weight == "bold" -> {
                        Typeface.create(family, Typeface.BOLD)
                    }
                    style == null && (weight == "normal" || weight == null) -> {
                        Typeface.create(family, Typeface.NORMAL)
                    }
                    else -> {
                        Typeface.DEFAULT
                    }
                }
            }
        }
    }

    /**
     * The weight-taking create overload needs API 28. Below that the numeric weight is ignored,
     * and only the base style from create(family, style) remains.
     */
    private fun withWeight(base: Typeface, weight: Int, italic: Boolean): Typeface =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Typeface.create(base, weight, italic) else base

    /**
     * Reads the first number in size and treats the rest of the string as the unit. So "12.5px"
     * gives 12.5 with unit px, and "2em" gives 2 with unit em, which the rule below scales as 2
     * sp. A size with no digits falls back to 10.
     */
    fun getTextSize(context: Context): Float {
        return try {
            val value = Regex("""\d+(\.\d+)?""").find(size)?.value ?: "10"
            val textSize = value.toFloat()
            // 单位为 px 时按像素处理, 其余按 sp 处理
            val type = if (size.replace(value, "") == "px") {
                TypedValue.COMPLEX_UNIT_PX
            } else {
                TypedValue.COMPLEX_UNIT_SP
            }
            TypedValue.applyDimension(
                type,
                textSize,
                context.resources.displayMetrics
            )
        } catch (e: NumberFormatException) {
            // If the number fails to parse, the size becomes 0 instead of an exception being
            // thrown.
            FLog.d("FontDelegate", "getTextSize(0) size=$size")
            0f
        }

    }
}
