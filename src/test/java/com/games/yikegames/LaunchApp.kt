package com.games.yikegames

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/**
 * Starts the app the way a launcher would (see README): the API server replacement from stubs/server
 * on this machine, the LAUNCHER activity, the screen it opens; prints that screen's view tree with its
 * texts and writes a PNG of it. Not a *Test class, so `mvn test` skips it:
 *   mvn test -Dtest=LaunchApp -Drobolectric.graphicsMode=NATIVE
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LaunchApp {
    @Test
    fun launch() {
        val server = AppStart.server()
        try {
            val activity = AppStart.launch()
            println("Screen: ${activity.javaClass.name}")
            val root = activity.window.decorView
            dump(root, "")
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val png = File(System.getProperty("launch.screenshot", "target/launch.png"))
            png.parentFile?.mkdirs()
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${png.absolutePath} (${root.width}x${root.height})")
        } finally {
            server.stop()
        }
    }

    private fun dump(v: View, indent: String) {
        if (v.visibility != View.VISIBLE) return
        val id = if (v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
        val text = (v as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        println("$indent${v.javaClass.simpleName}${id?.let { " #$it" } ?: ""}$text")
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), "$indent  ")
    }
}
