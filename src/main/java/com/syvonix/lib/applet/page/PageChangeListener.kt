/*
 * Follows which page is current by listening to layout changes: each layout pass reads the host's
 * current PageCore and, when it differs from the last one seen, hides the old page and shows the
 * new one. On a switch, the old page's close type is set from the new page's open type, and its
 * title and path become the new page's referrer. Hide and show events are logged through the event
 * recorder. currentPage is the only state kept and is replaced before the new page is shown.
 */
package com.syvonix.lib.applet.page

import android.view.View
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.getEventRecorder
import com.syvonix.lib.applet.modules.ext.NumberUtils
import com.syvonix.lib.applet.modules.ext.toPagePath
import com.syvonix.lib.applet.modules.log.FLog

internal class PageChangeListener(private val host: Host) : View.OnLayoutChangeListener {

    /**
     * The last page handed to onPageShow; null until the first layout pass that finds a current
     * page.
     */
    private var currentPage: PageCore? = null

    override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        val pageCore = host.pageManager()?.currentPage()?.pageCore
        if (pageCore == null) {
            FLog.d(TAG, "onLayoutChange pageCore is null")
            return
        }

        FLog.d(TAG, "onLayoutChange pageCore pageId : ${pageCore.pageWebView.viewId} & pagePath : ${pageCore.path}")
        // Repeated layout passes while the same page stays current return here, so each page
        // switch gives just one hide/show pair.
        if (isSamePage(currentPage, pageCore)) {
            FLog.d(TAG, "onLayoutChange isSamePage")
            return
        }

        // For the very first page the referrer stays empty, since there is no earlier page to
        // describe.
        val referrer = NavigationReferrer()
        currentPage?.let {
            it.closeType = pageCore.openType
            referrer.title = it.page?.getNavigationBarTitle(it.path)
            referrer.path = it.path
            onPageHide(it)
        }
        val from = currentPage?.page
        val to = pageCore.page
        // The adaptive listener hears about a change only when both pages have a page object, so
        // the first page shown does not notify it.
        if (from != null && to != null) host.getFinContext().adaptiveListener?.onPageChanged(from, to)
        currentPage = pageCore

        // The referrer is set before onPageShow so that it is already in place when the page is
        // shown.
        pageCore.page?.referrer = referrer
        onPageShow(pageCore)
    }

    private fun isSamePage(pageA: PageCore?, pageB: PageCore?): Boolean {
        if (pageA == null && pageB == null) return false
        if (pageA == null) return false
        if (pageB == null) return false
        // Two pages count as the same only when both the path and the web view id match; a null on
        // either side always counts as different.
        if (pageA.path == pageB.path && pageA.pageWebView.viewId == pageB.pageWebView.viewId) return true
        return false
    }

    private fun onPageShow(page: PageCore) {
        val pageId = page.pageWebView.viewId
        val pagePath = page.path
        FLog.d(TAG, "onPageShow pageId : $pageId & pagePath : $pagePath")
        page.onPageShown()

        val finAppInfo = host.finAppInfo
        // Null string fields of the app info are sent as empty strings, so the recorder always
        // gets non-null text.
        getEventRecorder().recordPageShowEvent(
            finAppInfo.appId ?: "",
            finAppInfo.appVersion ?: "",
            NumberUtils.orZero(finAppInfo.sequence),
            finAppInfo.isGrayVersion,
            finAppInfo.frameworkVersion ?: "",
            finAppInfo.groupId ?: "",
            host.serverConfig().apiServer,
            pageId.toString(),
            pagePath.toPagePath(),
            System.currentTimeMillis()
        )
    }

    private fun onPageHide(page: PageCore) {
        val pageId = page.pageWebView.viewId
        val pagePath = page.path
        FLog.d(TAG, "onPageHide pageId : $pageId & pagePath : $pagePath")
        page.onPageHidden()

        val finAppInfo = host.finAppInfo
        // Shown time is measured from startShowTimestamp; for example, a page shown at 1000 ms and
        // hidden at 4500 ms gives a duration of 3500 ms.
        val duration = System.currentTimeMillis() - page.startShowTimestamp
        getEventRecorder().recordPageHideEvent(
            finAppInfo.appId ?: "",
            finAppInfo.appVersion ?: "",
            NumberUtils.orZero(finAppInfo.sequence),
            finAppInfo.isGrayVersion,
            finAppInfo.frameworkVersion ?: "",
            finAppInfo.groupId ?: "",
            host.serverConfig().apiServer,
            pageId.toString(),
            pagePath.toPagePath(),
            System.currentTimeMillis(),
            duration
        )
    }

    private companion object {
        const val TAG = "OnPageChangeListener"
    }

}
