/*
 * Lists one applet's scopes with a switch each. When a switch changes, the new answer is stored
 * and the host's scope-change handler, if one is registered, is told. The list starts empty in
 * onCreate and is filled from the store in onResume, so it is reread each time the screen returns,
 * for example from the location page.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.adapter.AppletScopeRVAdapter
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeCheckCallback
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.sdk.api.IScopeStatusChangeHandler

/** One applet's scopes: a switch for each (the location row opens its own page); a change is kept and the applet hears it. */
class AppletScopeSettingActivity : BaseActivity() {

    private lateinit var manager: AppletScopeManager
    private lateinit var adapter: AppletScopeRVAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_activity_applet_scope_setting)
        // appId is read once and captured by the adapter and the callback, so every change is
        // stored and reported for the same applet. A missing extra gives an empty id.
        val appId = intent.getStringExtra("appId").orEmpty()
        findViewById<NavigationBar>(R.id.navigationBar).run {
            setTitle(intent.getStringExtra("appTitle"))
            setOnBackListener { finish() }
        }
        manager = AppletScopeManager(this, appId)
        adapter = AppletScopeRVAdapter(appId, mutableListOf(), object : AppletScopeCheckCallback {
            override fun onCheckChanged(bean: AppletScopeBean) {
                manager.updateAppletScope(bean)
                // getInstance may return null, and then the change is only stored, not reported.
                IScopeStatusChangeHandler.getInstance(this@AppletScopeSettingActivity)
                    ?.onScopeStatusChange(this@AppletScopeSettingActivity, appId, bean.scope, bean.status)
            }
        })
        findViewById<RecyclerView>(R.id.recyclerView).run {
            // The qualified this names the activity's adapter field, not the RecyclerView's own
            // adapter property that a bare name would mean inside run.
            adapter = this@AppletScopeSettingActivity.adapter
        }
        initStatusBar()
    }

    override fun onResume() {
        super.onResume()
        // The location page may have changed the location row.
        adapter.list = manager.getAppletScopeList(true).toMutableList()
        adapter.notifyDataSetChanged()
    }
}
