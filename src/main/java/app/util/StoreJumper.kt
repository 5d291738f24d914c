/*
 * Sends the user to this app's store listing, and also holds device helpers unrelated to stores.
 * jumpToAppStore picks a store from a channel name and goes through openGooglePlay or openMarket.
 * Both openers build a view intent for this app's package name and pass it to safeStartActivity.
 * In each opener, isAppInstalled decides whether the intent targets the store app or goes out as a
 * plain view intent.
 */
package app.util

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.text.TextUtils

import com.blankj.utilcode.util.LogUtils
import com.safedk.android.utils.Logger

import java.util.Locale

object StoreJumper {
    /**
     * 简洁版应用商店跳转工具类
     * 支持主流手机厂商的应用市场跳转
     */
    private val storePackages: Map<String, List<String>> = mapOf(
        "oppo" to listOf("com.heytap.market"),
        "vivo" to listOf("com.bbk.appstore"),
        "xiaomi" to listOf("com.xiaomi.market"))



    /**
     * Channel names for which jumpToAppStore looks up installed store packages in storePackages
     * before choosing a store.
     */
    private val preferredStores= listOf("pre", "oppo", "vivo", "xiaomi")

    /**
     * 使用Context跳转应用商店
     * @param context 上下文对象
     */
    fun jumpToAppStore(context: Context) {
        LogUtils.d("jumpAppStoreChannel:", "google".lowercase(Locale.ROOT))
        // Lowercased with Locale.ROOT so the comparisons below don't depend on the device locale.
        val sdkName = "google".lowercase(Locale.ROOT)

        // 渠道为google时直接跳转Google Play
        if ("google" == sdkName) {
            openGooglePlay(context)
            return
        }

        // 如果没有匹配到，使用通用优先级搜索
        if (preferredStores.contains("google".lowercase(Locale.ROOT))) {
            val packages = storePackages.get("google".lowercase(Locale.ROOT))
            var targetPackage: String? = null
            if (packages != null) {
                for (pkg in packages) {
                    if (isAppInstalled(context, pkg)) {
                        targetPackage = pkg
                    }
                }
            }

            if ( TextUtils.isEmpty(targetPackage)) {

                openGooglePlay(context)
            } else {
                openMarket(context,targetPackage?:"")
            }
        } else {
            // 默认跳转
            openGooglePlay(context)
        }
    }

    /**
     * 打开Google Play商店
     * @param context 上下文
     */
    fun openGooglePlay(context: Context) {
        try {
            val appPackageName = context.packageName
            // An https listing URL, so the same link works in the Play Store app and in a browser.
            val marketUri = "https://play.google.com/store/apps/details?id=$appPackageName"
            val targetPackage = "com.android.vending"

            if (isAppInstalled(context, targetPackage)) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(marketUri))
                // Pinning the intent to the Play Store's AssetBrowserActivity opens the listing
                // there directly instead of offering a chooser.
                intent.setClassName(targetPackage, "com.android.vending.AssetBrowserActivity")
                // Needed because context may not be an Activity, and starting an activity from
                // another kind of context without a new task fails.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                safeStartActivity(context, intent)
            } else {
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(marketUri))
                safeStartActivity(context, browserIntent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 打开应用商店
     * @param context 上下文
     * @param targetPackage 商店包名
     */
    private fun openMarket(context: Context, targetPackage: String) {
        try {
            val appPackageName = context.getApplicationContext().getPackageName()
            val marketUri = "market://details?id=" + appPackageName

            if (isAppInstalled(context, targetPackage)) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(marketUri))
                // Restricts resolution to the chosen store so another market app does not take the
                // link.
                intent.setPackage(targetPackage)
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                safeStartActivity(context, intent)
            } else {
                // The fallback sends the same market URI with no package, so any app claiming that
                // scheme may open it.
                val browserIntent = Intent(
                    Intent.ACTION_VIEW, Uri.parse(
                        marketUri
                    )
                )
                safeStartActivity(context, browserIntent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 检查应用是否已安装
     * @param context 上下文
     * @param packageName 包名
     * @return 是否已安装
     */
    fun isAppInstalled(context: Context, packageName: String): Boolean {
        if (TextUtils.isEmpty(packageName)) {
            return false
        }
        val packageManager = context.packageManager
        try {
            // API 33 added the PackageInfoFlags overload and deprecated the int-flags one, so the
            // call is chosen by SDK level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                packageManager.getPackageInfo(packageName, 0)
            }
            return true
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Scans the running processes for this pid and returns its name; it returns an empty string,
     * not null, when nothing matches or the lookup throws.
     */
    fun getCurrentProcessName(context: Context): String? {
        try {
            val pid = android.os.Process.myPid()
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (processInfo in am.runningAppProcesses) {
                if (processInfo.pid == pid) {
                    return processInfo.processName
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * Reads the framework's status_bar_height dimension in pixels; getIdentifier returns 0 for an
     * unknown name, so that case and any exception give 0.
     */
    fun getStatusBarHeight(context: Context): Int {
        try {
            val resourceId = context.resources
                .getIdentifier("status_bar_height", "dimen", "android")
            if (resourceId > 0) {
                return context.resources.getDimensionPixelSize(resourceId)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return 0
    }

    // 记录调用后启动Activity，intent为空时不做任何处理
    @JvmStatic
    fun safeStartActivity(context: Context, intent: Intent?) {
        // The marker is logged even when intent is null; failures from startActivity are not
        // caught here, but openGooglePlay and openMarket catch them.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
        if (intent == null) {
            return
        }
        context.startActivity(intent)
    }
}
