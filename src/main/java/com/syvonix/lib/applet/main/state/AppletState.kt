/*
 * Defines the state contract, which exposes only a name, and a lookup that turns a state object
 * into a fixed label. nameOf checks the object against each imported state type in turn and
 * returns a string literal. Two types are imported under aliases, so their labels follow the
 * alias: a CheckUpdateState gives "FinAppletCheckUpdateState" and a NormalDownloadState gives
 * "FinAppletNormalDownloadState". Because the labels are literals, they do not follow javaClass
 * names.
 */
package com.syvonix.lib.applet.main.state

import com.syvonix.lib.applet.main.checkupdate.CheckUpdateState as FinAppletCheckUpdateState
import com.syvonix.lib.applet.main.checkupdate.FinAppletCryptDownloadState
import com.syvonix.lib.applet.main.checkupdate.FinAppletDirectDownloadState
import com.syvonix.lib.applet.main.state.checkupdate.FinAppletDownloadAppletState
import com.syvonix.lib.applet.main.state.checkupdate.FinAppletDownloadFrameworkState
import com.syvonix.lib.applet.main.state.checkupdate.FinAppletDownloadPackageState
import com.syvonix.lib.applet.main.state.checkupdate.FinAppletGetAppletInfoState
import com.syvonix.lib.applet.main.state.checkupdate.FinAppletGetFrameworkInfoState
import com.syvonix.lib.applet.main.checkupdate.NormalDownloadState as FinAppletNormalDownloadState
import com.syvonix.lib.applet.main.state.checkupdate.FinAppletUnzipAppletState
import com.syvonix.lib.applet.main.state.checkupdate.FinAppletUnzipFrameworkState
import com.syvonix.lib.applet.main.state.checkupdate.FinAppletUnzipPackageState
import com.syvonix.lib.applet.main.state.idle.FinAppletIdleState
import com.syvonix.lib.applet.main.state.launch.FinAppletHasCacheLaunchState
import com.syvonix.lib.applet.main.state.launch.FinAppletPageLoadState
import com.syvonix.lib.applet.main.state.launch.FinAppletServiceLoadState
import com.syvonix.lib.applet.main.state.launch.FinAppletServiceReadyState
import com.syvonix.lib.applet.main.state.launch.FinAppletServiceStartState
import com.syvonix.lib.applet.main.state.launch.FinGameServiceLoadState
import com.syvonix.lib.applet.main.state.result.FinAppletFailureState
import com.syvonix.lib.applet.main.state.result.FinAppletPageFailureState
import com.syvonix.lib.applet.main.state.result.FinAppletSuccessState
import com.syvonix.lib.applet.main.state.start.FinAppletColdStartState
import com.syvonix.lib.applet.main.state.start.FinAppletHotStartState

interface AppletState {

    val name: String

    /**
     * The companion is named stateNames, so both AppletState.nameOf(s) and
     * AppletState.stateNames.nameOf(s) reach the same function.
     */
    companion object stateNames {

        /**
         * Branches are tried top to bottom and the first match wins, so a type that also matches
         * an earlier branch gets that earlier label. A state type with no branch throws
         * ClassCastException naming its runtime class, so each new state needs a branch here.
         */
        fun nameOf(state: AppletState): String = when (state) {
            is FinAppletCheckUpdateState -> "FinAppletCheckUpdateState" // 版本更新

            is FinAppletCryptDownloadState -> "FinAppletCryptDownloadState"

            is FinAppletDirectDownloadState -> "FinAppletDirectDownloadState" // 直接下载

            is FinAppletGetAppletInfoState -> "FinAppletGetAppletInfoState"

            is FinAppletGetFrameworkInfoState -> "FinAppletGetFrameworkInfoState" // 框架信息获取

            is FinAppletDownloadFrameworkState -> "FinAppletDownloadFrameworkState" // 框架下载

            is FinAppletUnzipFrameworkState -> "FinAppletUnzipFrameworkState" // 框架解压

            is FinAppletDownloadAppletState -> "FinAppletDownloadAppletState" // 应用下载

            is FinAppletUnzipAppletState -> "FinAppletUnzipAppletState" // 应用解压

            is FinAppletDownloadPackageState -> "FinAppletDownloadPackageState" // 分包下载

            is FinAppletUnzipPackageState -> "FinAppletUnzipPackageState" // 分包解压

            is FinAppletNormalDownloadState -> "FinAppletNormalDownloadState" // 正常下载

            is FinAppletIdleState -> "FinAppletIdleState" // 空闲

            is FinAppletHasCacheLaunchState -> "FinAppletHasCacheLaunchState" // 有缓存后启动

            is FinAppletPageLoadState -> "FinAppletPageLoadState" // 页面加载

            is FinAppletServiceLoadState -> "FinAppletServiceLoadState" // 服务加载

            is FinAppletServiceReadyState -> "FinAppletServiceReadyState" // 服务就绪

            is FinAppletServiceStartState -> "FinAppletServiceStartState" // 服务启动

            is FinGameServiceLoadState -> "FinGameServiceLoadState"

            is FinAppletFailureState -> "FinAppletFailureState" // 失败

            is FinAppletPageFailureState -> "FinAppletPageFailureState"

            is FinAppletSuccessState -> "FinAppletSuccessState" // 成功

            is FinAppletColdStartState -> "FinAppletColdStartState" // 冷启动

            is FinAppletHotStartState -> "FinAppletHotStartState" // 热启动

            else -> throw ClassCastException("请补全 when (state) 条件判断，state is " + state.javaClass.name)
        }
    }
}
