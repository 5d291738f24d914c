/*
 * Exposes two synchronous applet handlers: one finds a font file among the app's sources,
 * registers it with the GameManager and returns the family name it reports; the other measures
 * line height for a font description. Both read a JSON request and return an apiOk or
 * apiFailString JSON string.
 */
package com.syvonix.lib.applet.api.game

import android.graphics.Paint
import android.graphics.Typeface
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.api.InvokeHandler
import com.syvonix.lib.applet.interfaces.api.JsonObjectInvokeHandler
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.loader.stream.AppIdChecker
import com.syvonix.lib.applet.utils.PackageFileUtils
import org.json.JSONObject

class FontModule(
    private val host: Host
) : BaseGameModule(host.activity as FinAppHomeActivity)
{

    override fun getHandlers(): Map<String, InvokeHandler> = handlers

    /**
     * Built once at construction; getHandlers returns this same map, so its keys are the event
     * names the applet calls.
     */
    private val handlers: Map<String, InvokeHandler> =
        mapOf(
            "loadFontSync" to createLoadFontHandler(),
            "getTextLineHeight" to createTextLineHeightHandler()
        )

    private fun createTextLineHeightHandler(): InvokeHandler =
        TextLineHeightHandler()

    private fun createLoadFontHandler(): InvokeHandler =
        object : JsonObjectInvokeHandler() {

            override fun invokeSync(event: String, data: JSONObject): String {
                val path = data.optString("path")
                if(path.isNotEmpty()){
                    // The pending-file location is the default; stream-loaded apps replace it with
                    // the path resolved through PackageFileUtils.
                    var fontFile = host.getAppConfig().getMiniAppSourcePendingFile(context, path)
                    if(AppIdChecker.isStreamLoad(host.getAppId())) {
                        fontFile = PackageFileUtils.getAppSourceFile(host, path)
                    }
                    // A missing file fails with "Font file not exists"; an empty or absent path
                    // skips every lookup and fails with "path not found".
                    return if(fontFile.exists()){
                        val fontFamilyName = gameManager.loadFont(fontFile)
                        apiOk(event).put("data", fontFamilyName).toString()
                    } else apiFailString(event, "Font file not exists")
                }
                return apiFailString(event, "path not found")
            }

        }

    class TextLineHeightHandler : JsonObjectInvokeHandler()
    {

        /**
         * One Paint per handler instance is reused across calls, so the reset below clears the
         * typeface and size left by the previous request.
         */
        private val paint = Paint()

        override fun invokeSync(event: String, data: JSONObject): String {
            // Only "italic" and "bold" are mapped; other styles and weights fall back to normal.
            with(data) {
                val fontStyle = optString("fontStyle", "normal")
                val fontWeight = optString("fontWeight", "normal")
                val fontSize = optDouble("fontSize", 16.0)
                val fontFamily = optString("fontFamily")
                val fontText = optString("text")
                paint.reset()
                val style: Int = when {
                    fontStyle == "italic" && fontWeight == "bold" -> (Typeface.BOLD_ITALIC)
                    fontStyle == "italic" -> (Typeface.ITALIC)
                    fontWeight == "bold" -> (Typeface.BOLD)
                    else -> (Typeface.NORMAL)
                }
                paint.typeface = Typeface.create(fontFamily, style)
                paint.measureText(fontText)
                paint.textSize = fontSize.toFloat()
                // The reported height is the integer font metrics' bottom minus top at the
                // requested size (default 16), returned as a string under "data".
                return apiOk(event).put("data", (paint.fontMetricsInt.bottom - paint.fontMetricsInt.top).toString()).toString()
            }
        }
    }

}
