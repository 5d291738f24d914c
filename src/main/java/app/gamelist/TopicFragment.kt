package app.gamelist

import app.config.GameCacheConfig
import app.network.AuthGuard
import app.session.AppStorage
import com.blankj.utilcode.util.LogUtils
import com.games.yikegames.base.APP
import com.games.yikegames.logic.model.Banner
import com.games.yikegames.logic.model.CategoryBean
import com.games.yikegames.logic.model.ConfigBean
import com.games.yikegames.logic.model.RecommendBean
import com.games.yikegames.logic.model.ShenceDetailBean
import com.games.yikegames.logic.network.model.BaseResponse
import com.games.yikegames.logic.network.model.CompletionResponse
import com.games.yikegames.logic.network.model.EmptyResponse
import com.games.yikegames.logic.network.model.FailureResponse
import com.games.yikegames.logic.network.model.StartResponse
import com.games.yikegames.logic.network.model.SuccessResponse
import com.games.yikegames.uitl.EventTracker
import com.jeremyliao.liveeventbus.LiveEventBus
import com.youth.banner.listener.OnBannerListener
import com.youth.banner.listener.OnPageChangeListener
import kotlinx.coroutines.flow.FlowCollector
import r8.InterstitialAdController

/**
 * topic页面列表
 */
class TopicFragment {

    /**
     * 将isGameOpening重置为false的Runnable
     */
    internal class HideLoadingRunnable(
        private val fragment: TopicFragment
    ) : Runnable {
        override fun run() {
            // This only clears the flag, and it does so whenever the runnable runs.
            fragment.isGameOpening = false
        }
    }

    /**
     * DataResponseCollector类
     * 列表数据请求的Flow收集器
     */
    internal class DataResponseCollector(
        val showLoading: Boolean,
        val loadingText: String,
        val reportFlag: Boolean,
        val reportError: Boolean,
        private val fragment: TopicFragment
    ) : FlowCollector<BaseResponse> {

        override suspend fun emit(value: BaseResponse) {
            // 执行相关事件操作
            when (value) {
                // 相关信息展示
                is StartResponse -> {
                    if (showLoading) {
                        // The loading dialog opens only when showLoading is set.
                        // CompletionResponse closes it with the same loadingText.
                        APP.eventViewModel.showLoading(loadingText)
                    }
                }

                is SuccessResponse -> {
                    fragment.popupBeans = value.data as List<Any>
                    if (fragment.categoryList.isNotEmpty()) {
                        fragment.setupBanner(fragment.popupBeans ?: return)
                    }
                }

                // 错误或完成进行加载处理
                is EmptyResponse -> {

                }
                is FailureResponse -> {
                    LogUtils.e("请求失败 = $value ")
                    value.info?.let {
                        // The loading dialog is dismissed using the failure's info text, and only
                        // when that text is present.
                        APP.eventViewModel.dismissLoading(it)
                    }
                    if (reportError) {
                        // A missing code is passed on as 1.
                        AuthGuard.logoutIfUnauthorized(value.code ?: 1)
                    }

                    value.exception
                }

                is CompletionResponse -> {
                    // This closes the dialog that StartResponse opened, using the same text.
                    if (showLoading) {
                        APP.eventViewModel.dismissLoading(loadingText)
                    }
                }
            }

        }
    }

    /**
     * RecommendResponseCollector类
     * 推荐列表请求的Flow收集器
     */
    internal class RecommendResponseCollector(
        val showLoading: Boolean,
        val loadingText: String,
        val reportFlag: Boolean,
        val reportError: Boolean,
        private val fragment: TopicFragment
    ) : FlowCollector<BaseResponse> {

        override suspend fun emit(value: BaseResponse) {
            // 执行相关事件操作
            when (value) {
                // 相关信息展示
                is StartResponse -> {
                    if (showLoading) {
                        APP.eventViewModel.showLoading(loadingText)
                    }

                }

                is SuccessResponse -> {
                    // The cast happens before the try, so a data type mismatch is not caught by
                    // the handler below.
                    val recommendBean = value.data as RecommendBean
                    try {
                        LogUtils.d(
                            "topic页面获取推荐列表成功 ${recommendBean.list?.size ?: 0} ",
                        )

                        // This is the start time for the duration logged after the UI update.
                        val timeStart = System.currentTimeMillis()
                        EventTracker.trackInterfaceSuccess("getRecommend_topic")
                        fragment.recommendList = recommendBean.list
                        //更新数据源
                        var index = 0
                        for (data in fragment.categoryList) {
                            val categoryBeanNew = data as CategoryBean
                            if (categoryBeanNew.id == 10) {
                                // The merge runs only when this category already holds at least as
                                // many items as the recommend list had before duplicates were
                                // dropped. That count guarantees the removals from the end of the
                                // category list below can never run out of items.
                                if (fragment.recommendList != null && categoryBeanNew.list.size >= fragment.recommendList!!.size) {
                                    //推荐列表中与分类列表重复的项从推荐列表删除
                                    val cacheIterator = fragment.recommendList?.iterator()
                                    while (cacheIterator != null && cacheIterator.hasNext()) {
                                        val itemCache = cacheIterator.next()
                                        for (itemList in categoryBeanNew.list) {
                                            if (itemList.code == itemCache.code) {
                                                // Items are removed through the iterator rather than
                                                // the list, so the outer loop can keep going while
                                                // items leave.
                                                cacheIterator.remove()
                                            }
                                        }
                                    }
                                    //从分类列表末尾删除与推荐列表同等数量的项
                                    fragment.recommendList?.let {
                                        for (i in it.indices) {
                                            // This removes one item from the end for each
                                            // recommend item left after duplicates were dropped,
                                            // so the category keeps its length. For example, 10
                                            // category items and 4 recommended with 1 duplicate
                                            // leaves 3 recommended; 3 come off the end, giving 7,
                                            // and inserting 3 at the front gives 10 again.
                                            categoryBeanNew.list.removeLast()
                                        }
                                    }

                                    //数据上报
                                    val categoryNameEn =
                                        EventTracker.getCategoryNameEn(fragment.category)
                                    fragment.recommendList?.forEach {
                                        val gameCode = it?.name_en
                                        val inventoryId = it.cid
                                        val rtp = it.mid?.joinToString(",") // 将 List<String> 转为逗号分隔的字符串
                                        val gameIds =
                                            it.group_name?.joinToString(",") // 将 List<String> 转为逗号分隔的字符串

                                        val shenceDetailBean = ShenceDetailBean(
                                            inventoryId,
                                            category = categoryNameEn,
                                            category_number = categoryBeanNew.category_number,
                                            cate_inventory = rtp,
                                            inventory_game_id = gameIds,
                                            operation_id = "",
                                            currentPage = "${categoryNameEn}page",
                                            previousPage = fragment.previousPage,
                                            multlang = it.shenceParams?.multlang ?: "",
                                            adseq = it.shenceParams?.adseq ?: "",
                                            gameCode = gameCode
                                        )
                                        // This replaces the tracking params of each recommended
                                        // item. The multlang and adseq values of the old params
                                        // are carried over, and become empty strings when the old
                                        // params are null.
                                        it.shenceParams = shenceDetailBean
                                    }
                                    //推荐列表插入分类列表开头
                                    fragment.recommendList?.let {
                                        // Recommended items go in at position 0, ahead of the
                                        // remaining category items, and keep their order from the
                                        // response.
                                        categoryBeanNew.list.addAll(0, it)
                                    }
                                }
                                // The row is refreshed for category id 10 even when the merge was
                                // skipped. index counts every entry of categoryList, so it is that
                                // category's position in the adapter.
                                fragment.adapter.setData(index, categoryBeanNew)
                            }
                            index++
                        }
                        fragment.recommendList?.let {
                            fragment.setupWidget(AppStorage.gameAppWidget, recommendList = it)
                        }
                        LogUtils.d(
                            "推荐刷新UI耗时 ",
                            System.currentTimeMillis() - timeStart
                        )
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }

                // 错误或完成进行加载处理
                is EmptyResponse -> {

                }
                is FailureResponse -> {
                    LogUtils.e("请求失败 = $value ")
                    value.info?.let {
                        APP.eventViewModel.dismissLoading(it)
                    }
                    if (reportError) {
                        AuthGuard.logoutIfUnauthorized(value.code ?: 1)
                    }
                    val error = value.exception
                    LogUtils.e("topic页面获取推荐列表失败!!! code:${error.code} message:${error.message}")
                    EventTracker.trackInterfaceError("getRecommend_topic", error)
                }

                is CompletionResponse -> {
                    if (showLoading) {
                        APP.eventViewModel.dismissLoading(loadingText)
                    }

                }
            }

        }
    }

    /**
     * CategoryResponseCollector类
     * 分类列表请求的Flow收集器
     */
    internal class CategoryResponseCollector(
        val showLoading: Boolean,
        val loadingText: String,
        val reportFlag: Boolean,
        val reportError: Boolean,
        private val fragment: TopicFragment,
        val fragment1: TopicFragment,
        val fragment2: TopicFragment
    ) : FlowCollector<BaseResponse> {

        override suspend fun emit(value: BaseResponse) {
            // 执行相关事件操作
            when (value) {
                // 相关信息展示
                is StartResponse -> {
                    if (showLoading) {
                        APP.eventViewModel.showLoading(loadingText)
                    }

                }

                is SuccessResponse -> {
                    // The cast allows null, so onTopicData can receive a null list.
                    val topicList = value.data as List<CategoryBean>?
                    try {
                        EventTracker.trackInterfaceSuccess("cateTopic")
                        fragment.onTopicData(topicList)
                        // Popup data may not have arrived yet. In that case the popup collector
                        // draws the banner later.
                        fragment.popupBeans?.let {
                            fragment.setupBanner(it)
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }

                // 错误或完成进行加载处理
                is EmptyResponse -> {
                    try {
                        fragment.showContent()
                        fragment.onPageError()
                        fragment.adapter.setList(fragment.categoryList)
                        // Both branches call the same method on refreshLayout; the argument
                        // depends only on whether this was the first page.
                        if (fragment.pageIndex != 1) {
                            fragment.binding.refreshLayout.B(true)
                        } else {
                            fragment.binding.refreshLayout.B(false)
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }

                is FailureResponse -> {
                    LogUtils.e("请求失败 = $value ")
                    value.info?.let {
                        APP.eventViewModel.dismissLoading(it)
                    }
                    if (reportError) {
                        AuthGuard.logoutIfUnauthorized(value.code ?: 1)
                    }
                    val error = value.exception
                    try {
                        EventTracker.trackInterfaceError("cateTopic", error)
                        LogUtils.e("topic 页面加载失败 code:${error.code} message:${error.message}")
                        fragment.showContent()
                        fragment.onPageError()
                        fragment.adapter.setList(fragment.categoryList)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }

                is CompletionResponse -> {
                    if (showLoading) {
                        APP.eventViewModel.dismissLoading(loadingText)
                    }

                }
            }

        }
    }

    /**
     * ConfigResponseCollector类
     * 游戏配置请求的Flow收集器
     */
    internal class ConfigResponseCollector(
        val showLoading: Boolean,
        val loadingText: String,
        val reportFlag: Boolean,
        val reportError: Boolean,
        private val fragment: TopicFragment
    ) : FlowCollector<BaseResponse> {

        override suspend fun emit(value: BaseResponse) {
            // 执行相关事件操作
            when (value) {
                // 相关信息展示
                is StartResponse -> {
                    if (showLoading) {
                        APP.eventViewModel.showLoading(loadingText)
                    }
                }

                is SuccessResponse -> {
                    val configBean = value.data as ConfigBean
                    // The config is saved, kept on the fragment and posted on "event_game_config"
                    // before the ad config is applied and the list redrawn.
                    AppStorage.saveAppConfig(configBean)
                    fragment.config = configBean
                    LiveEventBus.get<ConfigBean>("event_game_config").post(configBean)
                    LogUtils.e("topic页面获取到配置信息 $configBean")
                    fragment.onAdConfig(configBean)
                    fragment.adapter.setList(fragment.categoryList)
                    try {
                        // Caching is enabled only when load_style is exactly 0. A missing
                        // app_adv_param or load_style makes the comparison false.
                        GameCacheConfig.isEnabled =
                            configBean.app_adv_param?.load_style == 0
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }

                // 错误或完成进行加载处理
                is EmptyResponse -> {

                }
                is FailureResponse -> {
                    LogUtils.e("请求失败 = $value ")
                    value.info?.let {
                        APP.eventViewModel.dismissLoading(it)
                    }
                    if (reportError) {
                        AuthGuard.logoutIfUnauthorized(value.code ?: 1)
                    }

                    value.exception
                }

                is CompletionResponse -> {
                    if (showLoading) {
                        APP.eventViewModel.dismissLoading(loadingText)
                    }
                }
            }

        }
    }

    /**
     * WidgetResponseCollector类
     * 小组件数据请求的Flow收集器
     */
    internal class WidgetResponseCollector(
        val showLoading: Boolean,
        val loadingText: String,
        val reportFlag: Boolean,
        val reportError: Boolean,
        private val fragment: TopicFragment
    ) : FlowCollector<BaseResponse> {

        override suspend fun emit(value: BaseResponse) {
            // 执行相关事件操作
            when (value) {
                // 相关信息展示
                is StartResponse -> {
                    if (showLoading) {
                        APP.eventViewModel.showLoading(loadingText)
                    }
                }

                is SuccessResponse -> {
                    val widgetList = value.data as List<WidgetBean>
                    // This flag is set before the widget is built, so it stays true even if
                    // setupWidget throws.
                    fragment.isRecommendLoaded = true
                    LogUtils.d("获取小组件数据成功 onSuccess")
                    EventTracker.trackInterfaceSuccess("getWidget")
                    try {
                        // recommendList is still null here if the recommend request has not
                        // succeeded yet.
                        fragment.setupWidget(widgetList, recommendList = fragment.recommendList)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }

                // 错误或完成进行加载处理
                is EmptyResponse -> {

                }
                is FailureResponse -> {
                    LogUtils.e("请求失败 = $value ")
                    value.info?.let {
                        APP.eventViewModel.dismissLoading(it)
                    }
                    if (reportError) {
                        AuthGuard.logoutIfUnauthorized(value.code ?: 1)
                    }
                    val error = value.exception
                    EventTracker.trackInterfaceError("getWidget", error)
                    LogUtils.e("获取小组件数据失败！！！ onFailure code:${error.code} message:${error.cause}")
                }

                is CompletionResponse -> {
                    if (showLoading) {
                        APP.eventViewModel.dismissLoading(loadingText)
                    }

                }
            }

        }
    }

    /**
     * BannerClickListener类
     * 横幅点击监听
     */
    class BannerClickListener(
        private val banners: List<Banner>,
        private val fragment: TopicFragment
    ) : OnBannerListener<Banner> {

        fun onItemClick(data: Banner, position: Int) {
            //处理点击事件
            try {
                // The banner is looked up in this listener's own list by position; the data
                // argument is not used. An out-of-range position is caught and printed.
                fragment.onBannerClick(banners[position])
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun OnBannerClick(data: Banner, position: Int) {
            onItemClick(data, position)
        }
    }

    /**
     * PageSelectListener类
     * 横幅翻页监听
     */
    class PageSelectListener(
        private val banners: List<Banner>
    ): OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

        }

        override fun onPageSelected(position: Int) {
            // 选中视频横幅与其他横幅分别通知
            if (banners[position].isVideo) {
                InterstitialAdController.onVideoBannerSelected()
            } else {
                InterstitialAdController.onOtherBannerSelected()
            }
        }

        override fun onPageScrollStateChanged(state: Int) {

        }

    }
}
