package com.syvonix.lib.applet.client

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * A screen without a view in the host app's process: it opens the screen one of the host app's
 * APIs starts for its result, and hands that result to the API's onActivityResult with the
 * applet's call, then closes.
 */
class ExtensionApiResultActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) return
        val target = intent.getParcelableExtra<Intent>(EXTRA_TARGET)
        if (target == null || !calls.containsKey(intent.getIntExtra(EXTRA_CALL, -1))) {
            finish()
            return
        }
        startActivityForResult(target, intent.getIntExtra(EXTRA_REQUEST_CODE, 0))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        calls.remove(intent.getIntExtra(EXTRA_CALL, -1))?.let { (api, callback) ->
            api.onActivityResult(requestCode, resultCode, data, callback)
        }
        finish()
    }

    companion object {
        private const val EXTRA_TARGET = "target"
        private const val EXTRA_REQUEST_CODE = "requestCode"
        private const val EXTRA_CALL = "call"
        private val calls = ConcurrentHashMap<Int, Pair<BaseApi, ICallback>>()
        private val ids = AtomicInteger()

        /** Opens [target] for [api]'s call answered by [callback], whose result comes back to [api]. */
        fun start(context: Context, api: BaseApi, callback: ICallback, target: Intent, requestCode: Int) {
            val id = ids.incrementAndGet()
            calls[id] = api to callback
            context.startActivity(
                Intent(context, ExtensionApiResultActivity::class.java)
                    .putExtra(EXTRA_TARGET, target).putExtra(EXTRA_REQUEST_CODE, requestCode).putExtra(EXTRA_CALL, id)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
