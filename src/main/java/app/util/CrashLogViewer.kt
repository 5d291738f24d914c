package app.util

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import app.session.AppStorage

/**
 * Share helper: sends a text through the system share sheet. An empty text shares the
 * configured share_content followed by the app's store link.
 */
object CrashLogViewer {
    fun share(context: Context, text: String) {
        val content = if (!TextUtils.isEmpty(text)) text else {
            (AppStorage.getAppConfig().share_content ?: "") +
                " https://play.google.com/store/apps/details?id=" + context.packageName
        }
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "share app")
            .putExtra(Intent.EXTRA_TEXT, content)
        val chooser = Intent.createChooser(send, "share")
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }

    fun show(context: Context, text: String) = share(context, text)

    fun open(context: Context) = share(context, "")
}
