/*
 * Lists the applets the user has used, each with its icon, its name and a summary of its scopes.
 * Tapping a row opens that applet's scope settings, either on a page supplied by the configured
 * handler or in AppletScopeSettingActivity. onCreate sets the theme and orientation, sets the
 * layout, and configures the navigation bar from an optional JSON config extra. It then shows an
 * empty message when there are no applets and attaches ScopeAdapter. ScopeAdapter creates a new
 * AppletScopeManager on every bind, so the scope summary is read again each time a row is bound.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.externallib.makeramen.roundedimageview.RoundedImageView
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.config.AppletScopeManagerConfig
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.createIntent
import com.syvonix.lib.applet.modules.ext.defaultIfEmpty
import com.syvonix.lib.applet.modules.ext.dpToPx
import com.syvonix.lib.applet.modules.ext.runOnMainThread
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.sdk.api.IScopeSettingHandler
import com.syvonix.lib.applet.utils.OrientationUtil
import com.syvonix.lib.applet.utils.ThemeModeUtil

class AppletScopeManageActivity : BaseActivity() {

    companion object {
        /**
         * Intent extra key. Its value is AppletScopeManagerConfig serialized as JSON and is parsed
         * in initNavigationBar.
         */
        const val KEY_CONFIG = "config"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeModeUtil.configActivityDarkMode(this, FinAppClient.finAppConfig?.uiConfig)
        OrientationUtil.configOrientation(this)
        setContentView(R.layout.fin_applet_activity_applet_scope_manage)
        initNavigationBar()

        val applets = FinAppClient.appletApiManager.getUsedApplets()
        // The adapter is still attached when the list is empty. Only the empty text is made
        // visible; nothing hides it otherwise, so in that case it keeps the visibility set in the
        // layout.
        if (applets.isEmpty()) {
            findViewById<TextView>(R.id.tvEmpty).apply {
                visibility = View.VISIBLE
                text = getString(R.string.fin_applet_scope_manage_empty).defaultIfEmpty()
            }
        }
        findViewById<RecyclerView>(R.id.recyclerView).run {
            adapter = ScopeAdapter(applets)
            addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    // Each row gets a 1dp bottom offset, which leaves a thin gap between rows.
                    outRect.set(0, 0, 0, dpToPx(1))
                }
            })
        }
        initStatusBar()
    }

    private fun initNavigationBar() {
        findViewById<NavigationBar>(R.id.navigationBar).run {
            setTitle(getString(R.string.fin_applet_scope_manage).defaultIfEmpty())
            // Each config field is applied only when it is non-null. Without the extra, the bar
            // keeps just the default title.
            if (intent.hasExtra(KEY_CONFIG)) {
                val config = gSon.fromJson(intent.getStringExtra(KEY_CONFIG), AppletScopeManagerConfig::class.java)
                config.backImageRes?.also { setLeftButtonIcon(it) }
                config.isCenterTitle?.also {
                    // The title is set again here together with the centring flag, replacing the
                    // one set above.
                    setTitleWithCenter(getString(R.string.fin_applet_scope_manage).defaultIfEmpty(), it)
                }
            }
        }
    }

    /**
     * Adapter over a fixed list of applets with a single row type.
     */
    class ScopeAdapter(
        val applets: List<FinApplet>
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.fin_applet_item_scope_manage, parent, false)
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun getItemCount(): Int {
            return applets.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val itemView = holder.itemView
            val context = itemView.context
            val applet = applets[position]
            // A new manager is created per bind. The scope list is therefore fetched on every bind
            // and is not cached between scrolls.
            val appletScopeManager = AppletScopeManager(context, applet.id)
            val scopeList = appletScopeManager.getAppletScopeList(true)
            val riv = itemView.findViewById<RoundedImageView>(R.id.riv)
            // The tag records which icon this row expects, and the old image is cleared. A
            // recycled row then shows nothing until its own bitmap arrives, and the tag check
            // below drops bitmaps meant for an applet the row no longer shows.
            riv.tag = applet.icon
            riv.setImageDrawable(null)
            ImageLoader.get(context)
                .load(applet.icon, object : BitmapCallback {
                    override fun onLoadSuccess(bitmap: Bitmap) {
                        // The bitmap callback is not assumed to run on the main thread, so the
                        // view update is posted there. On failure the icon is left empty.
                        runOnMainThread(context) {
                            if (riv.tag == applet.icon) riv.setImageBitmap(bitmap)
                        }
                    }

                    override fun onLoadFailure() {
                    }
                })
            itemView.findViewById<TextView>(R.id.tvName).text = applet.name
            // Lists at most four scope names, followed by a count of the remaining ones.
            itemView.findViewById<TextView>(R.id.tvScope).text =
                if (scopeList.isEmpty()) {
                    // An applet with no scopes shows the "unused" text instead of names.
                    context.getString(R.string.fin_applet_applet_scope_unused)
                } else {
                    scopeList.take(4).joinToString("、") {
                        it.getScopeName(context)
                    } + if (scopeList.size > 4) {
                        // Worked example: with six scopes, the first four names are joined with
                        // "、" and other_count is appended, formatted with 2. With exactly four
                        // scopes the suffix is empty.
                        context.getString(R.string.fin_applet_other_count, scopeList.size - 4)
                    } else ""
                }
            itemView.setOnClickListener {
                val finAppConfig = FinAppClient.finAppConfig
                // An empty class name is passed when there is no config or no handler class, and
                // the handler may then be null.
                val handler =
                    IScopeSettingHandler.Companion.getInstance(finAppConfig?.scopeSettingHandlerClass
                        ?: "")
                // The custom page is used only when a handler exists and returns true for this
                // applet. Otherwise the built-in settings activity opens.
                if (handler != null && handler.customizeSettingPageOnAppletInfo(applet)) {
                    handler.openCustomizeSettingPage(context, applet)
                } else {
                    // The applet id is sent under both "appId" and "fin_app_id", and the name is
                    // sent as "appTitle".
                    context.startActivity(
                        createIntent(
                            context, AppletScopeSettingActivity::class.java,
                            "appId" to applet.id,
                            "fin_app_id" to applet.id,
                            "appTitle" to applet.name
                        )
                    )
                }
            }
        }
    }

}
