/*
 * Shows and edits an applet's location answer as three radio choices. The stored background
 * location scope picks the starting choice, and each change writes both location scopes. The appId
 * extra, set by start, chooses whose scopes the manager reads and writes.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.content.Context
import android.os.Bundle
import android.widget.RadioGroup
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.ext.createIntent
import com.syvonix.lib.applet.page.view.NavigationBar

/** An applet's location scope: not allowed, allowed while used, or always (in the background too). */
class AppletScopeLocationSettingActivity : BaseActivity() {

    companion object {
        fun start(context: Context, appId: String) =
            context.startActivity(createIntent(context, AppletScopeLocationSettingActivity::class.java, "appId" to appId))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_activity_applet_scope_location)
        findViewById<NavigationBar>(R.id.navigationBar).run {
            setTitle(getString(R.string.fin_applet_scope_location))
            setOnBackListener { finish() }
        }
        // A missing appId extra gives an empty id rather than null.
        val manager = AppletScopeManager(this, intent.getStringExtra("appId").orEmpty())
        val current = manager.getAppletScopeList(true).firstOrNull { it.isLocationBackgroundScope }
        val group = findViewById<RadioGroup>(R.id.rgLocation)
        group.check(
            when {
                // A null current means no background entry is stored, which shows as not allowed.
                // Otherwise ALLOW_WHEN_USING selects the in-use button and anything else selects
                // the always button.
                current == null || current.isDisallow -> R.id.rbDisallow
                current.isAllowWhenUsing -> R.id.rbAllowUsing
                else -> R.id.rbAllow
            }
        )
        // The listener is set after the first check, so the initial selection writes nothing to
        // the store.
        group.setOnCheckedChangeListener { _, id ->
            val foreground = if (id == R.id.rbDisallow) AppletScopeBean.Status.DISALLOW else AppletScopeBean.Status.ALLOW
            val background = if (id == R.id.rbAllow) AppletScopeBean.Status.ALLOW else AppletScopeBean.Status.DISALLOW
            manager.updateAppletScope(AppletScopeBean("scope.userLocation", foreground))
            manager.updateAppletScope(AppletScopeBean("scope.userLocationBackground", background))
        }
        initStatusBar()
    }
}
