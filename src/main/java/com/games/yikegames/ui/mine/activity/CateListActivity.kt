/*
 * Shows game categories in one of two modes picked by the launch intent. In tab mode the activity
 * collects category responses from PlayViewModel, builds one CategoryListFragment page per
 * category in a ViewPager tied to a TabLayout, and then selects the tab whose id was asked for. In
 * mark-only mode it hides the pager and tabs and puts a single GameListFragment or
 * CategoryListFragment2 into the container. currentIndex, selectedCateId and pendingCateId are
 * shared by the page listener, the tab listener, setCategories and applyPendingSelection. The list
 * or grid style is stored in AppStorage and kept in step across screens through a LiveEventBus
 * event.
 */
package com.games.yikegames.ui.mine.activity

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import app.account.PlayViewModel
import app.binding.ToolbarTabsBase
import app.config.WebNavigator
import app.gamelist.CategoryListFragment
import app.gamelist.CategoryListFragment2
import app.gamelist.GameListFragment
import app.network.AuthGuard
import app.session.AppStorage
import app.util.FragmentListPagerAdapter
import app.util.launchInActivity
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ScreenUtils
import com.games.yikegames.R
import com.games.yikegames.base.APP
import com.games.yikegames.base.BaseActivity
import com.games.yikegames.logic.model.CategoryBean
import com.games.yikegames.logic.network.model.BaseResponse
import com.games.yikegames.logic.network.model.CompletionResponse
import com.games.yikegames.logic.network.model.EmptyResponse
import com.games.yikegames.logic.network.model.FailureResponse
import com.games.yikegames.logic.network.model.StartResponse
import com.games.yikegames.logic.network.model.SuccessResponse
import com.games.yikegames.uitl.EventTracker
import com.games.yikegames.uitl.ImageLoader2
import com.google.android.material.tabs.TabLayout
import com.jeremyliao.liveeventbus.LiveEventBus
import java.io.Serializable
import kotlinx.coroutines.flow.FlowCollector

class CateListActivity : BaseActivity<ToolbarTabsBase>(R.layout.activity_cate_list) {
    private val gameViewModel: PlayViewModel by viewModels()
    /**
     * Holds the same items as tabList after each setCategories and is indexed by pager position,
     * so page, tab and list index always refer to the same category.
     */
    private var categoryList: MutableList<CategoryBean> = mutableListOf()
    private val pageSize = 20
    private var pageNumber: Int = 1
    private var tabList: List<CategoryBean>? = null
    private var pageItems: ArrayList<Fragment> = ArrayList()
    private var currentIndex = 0
    /**
     * Id of the category on the current page, or -1 when none is known; setCategories copies it
     * into pendingCateId so a reloaded list stays on the same category.
     */
    private var selectedCateId = -1
    /**
     * Category id still waiting to be selected, taken from the launch intent or carried over from
     * selectedCateId; any value of 0 or less means nothing is requested.
     */
    private var pendingCateId = -1
    /**
     * Read from the intent in initView; initData and loadCategories both branch on it.
     */
    private var markOnly = false
    private var categoryFragment: CategoryListFragment2? = null
    private var markFragment: GameListFragment? = null
    /**
     * Kept so setCategories can remove the previous listener before adding a new one, which leaves
     * one listener however often the list is reloaded.
     */
    private var tabListener: TabLayout.OnTabSelectedListener? = null
    /**
     * Read once when the activity is built; a stored style of 1 means list style.
     */
    private var isListStyle = AppStorage.getPageStyle() == 1

    companion object Launcher {
        /**
         * Opens tab mode with the category to preselect and a list to show before the network
         * result arrives.
         */
        fun startWithTabs(
            context: Context,
            cateId: Int,
            tabName: String?,
            tabList: List<CategoryBean>
        ) {
            Intent(context, CateListActivity::class.java).apply {
                putExtra(WebNavigator.cateIdKey(), cateId)
                putExtra("tabName", tabName)
                // The list travels in the intent as a Serializable and is read back as a
                // MutableList in initData.
                putExtra("tabList", tabList as Serializable)
            }.also { context.startActivity(it) }
        }

        /**
         * With a non-empty mark, initData shows a GameListFragment for that mark and sets the
         * title to it.
         */
        fun startWithMark(context: Context, mark: String) {
            Intent(context, CateListActivity::class.java).apply {
                putExtra(WebNavigator.markOnlyKey(), true)
                putExtra("mark", mark)
            }.also { context.startActivity(it) }
        }

        /**
         * Also sets the mark-only flag, but with no mark extra, so initData takes the category
         * branch and builds a CategoryListFragment2 from the item.
         */
        fun startWithCategory(context: Context, tabName: String?, item: CategoryBean) {
            Intent(context, CateListActivity::class.java).apply {
                putExtra(WebNavigator.markOnlyKey(), true)
                putExtra("category", item)
                putExtra("tabName", tabName)
            }.also { context.startActivity(it) }
        }
    }

    /**
     * Relies on markOnly and pendingCateId having been read from the intent by initView.
     */
    override fun initData() {
        // 初始化样式选择按钮
        if (isListStyle) {
            binding.ivChangeItem.setImageResource(R.mipmap.ic_style_one)
        } else {
            binding.ivChangeItem.setImageResource(R.mipmap.ic_style_two)
        }
        // 加载游戏分类
        loadCategories()
        // In mark-only mode the bar is hidden again a few lines below; in tab mode it stays
        // visible until setCategories or a response hides it.
        showProgressBar()

        if (markOnly) {
            binding.viewPager.visibility = View.GONE
            binding.tabCateListTitle.visibility = View.GONE
            binding.pbBar.visibility = View.GONE
            // 根据标签或分类加载对应的 Fragment
            try {
                val mark = intent.getStringExtra("mark")
                // A null or empty mark sends the code to the category branch, which expects a
                // CategoryBean extra; any exception there is printed and the page stays without a
                // fragment.
                if (!TextUtils.isEmpty(mark)) {
                    binding.tvTitle.text = mark ?: ""
                    val transition = supportFragmentManager.beginTransaction()
                    markFragment = GameListFragment.newInstance(mark ?: "")
                    // The commit runs only when the fragment was created, because the second also
                    // is skipped once the chain yields null.
                    markFragment?.also { transition.replace(R.id.container, it) }?.also { transition.commit() }
                } else {
                    val transition = supportFragmentManager.beginTransaction()
                    categoryFragment = CategoryListFragment2.newInstance(intent?.getSerializableExtra("category") as CategoryBean)
                    categoryFragment?.also { transition.replace(R.id.container, it) }?.also { transition.commit() }

                    var aiCategoryBean = intent.getSerializableExtra("category") as CategoryBean
                    binding.tvTitle.text = aiCategoryBean.title_class
                    // The title icon stays hidden unless the category has a non-empty icon.
                    if (!TextUtils.isEmpty(aiCategoryBean.icon)) {
                        binding.ivTitleIcon.visibility = View.VISIBLE
                        ImageLoader2.loadCrop(binding.ivTitleIcon, aiCategoryBean.icon ?: "")
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            try {
                binding.tvTitle.setText(resources.getString(R.string.tab_category))
                // The list from the intent is shown straight away; the fetched list later replaces
                // it through setCategories.
                if (intent.getSerializableExtra("tabList") != null) {
                    tabList = intent.getSerializableExtra("tabList") as MutableList<CategoryBean>
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Tab clicks move the pager and page swipes move the tab selection through this link.
            binding.tabCateListTitle.setupWithViewPager(binding.viewPager)

            binding.viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int,positionOffset: Float,positionOffsetPixels: Int) {
                }
                // selectedCateId comes from tabList and the tracked item from categoryList, which
                // hold the same items; an index out of range is caught and printed.
                override fun onPageSelected(position: Int) {
                    try {
                        // 更新当前选中的分类
                        currentIndex = position
                        selectedCateId = tabList?.get(currentIndex)?.id ?: -1
                        trackDetailShow(categoryList[currentIndex])
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                override fun onPageScrollStateChanged(state: Int) {
                }
            })

            tabList?.let { setCategories(it) }
        }

        // 设置监听
        LiveEventBus.get<Boolean>("event_sync_page_style").observe(this) { isList ->
            val isListStyle : Boolean = isList!!
            applyPageStyle(isListStyle)
        }
    }

    /**
     * pendingCateId keeps -1 when the intent has no category id.
     */
    override fun initView() {
        // 获取参数
        intent.run {
            this@CateListActivity.pendingCateId = getIntExtra(WebNavigator.cateIdKey(), pendingCateId)
            this@CateListActivity.markOnly = getBooleanExtra(WebNavigator.markOnlyKey(), false)
        }

        // 应用系统状态栏高度
        BarUtils.addMarginTopEqualStatusBarHeight(binding.parent)
        binding.tvTitle.text=""
        // 设置点击监听器
        with(binding) {
            ivBack.setOnClickListener(clickListener)
            ivChangeItem.setOnClickListener(clickListener)
        }
    }

    /**
     * Updates only the field and the icon; storing the choice is left to the click handler that
     * posted the event.
     */
    private fun applyPageStyle(listStyle: Boolean) {
        isListStyle = listStyle
        if (isListStyle) {
            binding.ivChangeItem.setImageResource(R.mipmap.ic_style_one)
        } else {
            binding.ivChangeItem.setImageResource(R.mipmap.ic_style_two)
        }
    }

    private val clickListener = View.OnClickListener { view ->
        when (view.id) {
            R.id.iv_back -> {
                finish()
            }
            // Flips the style, stores it and posts it so every observer, including this activity's
            // own, shows the same style.
            R.id.iv_changeItem -> {
                isListStyle = !isListStyle
                if(isListStyle){
                    AppStorage.savePageStyleOne()
                    binding.ivChangeItem.setImageResource(R.mipmap.ic_style_one)
                }else{
                    AppStorage.savePageStyleTwo()
                    binding.ivChangeItem.setImageResource(R.mipmap.ic_style_two)
                }
                LiveEventBus.get<Boolean>("event_sync_page_style").post(isListStyle)
            }
        }
    }

    /**
     * 隐藏进度条
     * 主线程
     */
    private fun hideProgressBar() {
        binding.pbBar.visibility = View.GONE
    }

    /**
     * 显示进度条
     * 主线程
     */
    private fun showProgressBar() {
        binding.pbBar.visibility = View.VISIBLE
    }

    /**
     * 按文字宽度设置 TabLayout 标签页宽度及左右间距
     * 主线程
     */
    private fun equalizeTabWidths(tabLayout: TabLayout) {
        try {
            val tabStrip = tabLayout.getChildAt(0) as LinearLayout
            val padding = ConvertUtils.dp2px(10f)
            for (i in 0 until tabStrip.childCount) {
                val tabView = tabStrip.getChildAt(i)
                val textViewField = tabView.javaClass.getDeclaredField("mTextView")
                textViewField.isAccessible = true
                val mTextView = textViewField.get(tabView) as TextView
                tabView.setPadding(0, 0, 0, 0)
                var width = mTextView.width
                // A TextView not yet laid out reports width 0, so it is measured with unspecified
                // size to get its natural text width.
                if (width == 0) {
                    mTextView.measure(0, 0)
                    width = mTextView.measuredWidth
                }
                val params = tabView.layoutParams as LinearLayout.LayoutParams
                params.width = width
                params.leftMargin = padding
                params.rightMargin = padding
                tabView.layoutParams = params
                tabView.invalidate()
            }
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }
    }

    /**
     * 设置分类信息
     * 主线程
     */
    private fun setCategories(list: List<CategoryBean>) {
        hideProgressBar()
        // A new list keeps the chosen category, wherever it now stands.
        if (selectedCateId > 0) pendingCateId = selectedCateId
        this.tabList = list
        categoryList.clear()
        categoryList.addAll(list)

        // The first item is marked selected by default; applyPendingSelection overwrites every
        // flag when a requested id is pending.
        if (categoryList.size > 0) {
            categoryList[0].select = true
        }
        // 创建分类页面
        pageItems = ArrayList()
        for (i in categoryList.indices) {
            // Numbers are 1-based: the item at index 0 gets 1, index 1 gets 2.
            categoryList[i].category_number = i + 1
            pageItems.add(CategoryListFragment.newInstance(categoryList[i]))
        }
        // The pages of the tabs shown before leave the fragment manager, else the pager reuses them by position.
        (binding.viewPager.adapter as? FragmentListPagerAdapter)?.replaceFragments(emptyList())
        val fragmentPageStateAdapter =
            FragmentListPagerAdapter(this, pageItems, 1)
        fragmentPageStateAdapter.replaceFragments(pageItems)
        binding.viewPager.adapter = fragmentPageStateAdapter
        // Keeps up to three pages on each side of the current one alive while swiping.
        binding.viewPager.setOffscreenPageLimit(3)

        // 创建自定义标签
        binding.tabCateListTitle.removeAllTabs()
        for ((index, item) in categoryList.withIndex()) {
            val tab: TabLayout.Tab = binding.tabCateListTitle.newTab()
            val view = LayoutInflater.from(this).inflate(R.layout.tab_custom, null)
            val tvName = view.findViewById<TextView>(R.id.tv_name)
            tvName.text = item.name

            // currentIndex still holds the previous position here, so the highlight can be wrong
            // until the delayed selection below moves it.
            if (currentIndex == index) {
                tvName.setTextColor(getColor(R.color.text_main))
            } else {
                tvName.setTextColor(getColor(R.color.white))
            }
            tab.customView = view
            binding.tabCateListTitle.addTab(tab)
        }

        adjustTabWidths(binding.tabCateListTitle)
        // Runs 50 ms later on the tab layout's queue, after the width adjustment posted just
        // before it.
        binding.tabCateListTitle.postDelayed({
            applyPendingSelection()
        }, 50)

        // 监听变化
        tabListener?.let { binding.tabCateListTitle.removeOnTabSelectedListener(it) }
        tabListener = object : TabLayout.OnTabSelectedListener {
            // Recolours the chosen tab and records the click; a null tab counts as position 0.
            override fun onTabSelected(tab: TabLayout.Tab?) {
                val tvNames = tab?.customView?.findViewById<TextView>(R.id.tv_name)
                tvNames?.setTextColor(getColor(R.color.text_main))
                val position = tab?.position?:0
                try {
                    trackDetailClick(categoryList[position])
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            override fun onTabUnselected(tab: TabLayout.Tab?) {
                val tvNames = tab?.customView?.findViewById<TextView>(R.id.tv_name)
                tvNames?.setTextColor(getColor(R.color.white))
            }
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }
        }.also { binding.tabCateListTitle.addOnTabSelectedListener(it) }
    }

    /**
     * 应用挂起的分类 ID 选择
     * 主线程
     */
    private fun applyPendingSelection() {
        // Example: ids [5, 8, 12] with pendingCateId 8 give currentIndex 1, selectedCateId 8 and
        // pendingCateId -1, then the pager jumps to page 1 with no animation and the show event is
        // recorded for id 8. With an empty list the last index lookup throws and is only printed.
        try {
            // The requested id is applied once and then reset to -1. A later setCategories asks
            // again for the selected id. If no id matches, every select flag is cleared
            // and currentIndex is unchanged.
            if (pendingCateId > 0 && categoryList.isNotEmpty()) {
                for ((index, aiCategoryBean) in categoryList.withIndex()) {
                    if (aiCategoryBean.id == pendingCateId) {
                        aiCategoryBean.select = true
                        currentIndex = index
                        try {
                            selectedCateId = tabList?.get(index)?.id ?: -1
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else {
                        aiCategoryBean.select = false
                    }
                }
                pendingCateId = -1
            }
            binding.viewPager.setCurrentItem(currentIndex, false)
            // Tab selection is posted again so it runs after the pager change above has been
            // handled.
            binding.tabCateListTitle.post {
                selectCurrentTab()
            }
            trackDetailShow(categoryList[currentIndex])
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * 选择当前的 Tab
     * 主线程
     */
    private fun selectCurrentTab() {
        // An index with no tab gives null and nothing is selected.
        val currentTab: TabLayout.Tab? = binding.tabCateListTitle.getTabAt(currentIndex)
        currentTab?.select()
    }

    /**
     * 跟踪详细点击事件
     * 主线程
     */
    private fun trackDetailClick(aiCategoryBean: CategoryBean) {
        // Both tracking methods send the category id and its English name and differ only in event
        // name.
        val cateValue = HashMap<String, Any>()
        cateValue["cate_id"] = aiCategoryBean.id
        cateValue["cate_name"] = EventTracker.getCategoryNameEn(aiCategoryBean)
        EventTracker.trackEvent("Cate_detail_click", cateValue)
    }

    /**
     * 跟踪详细显示事件
     * 主线程
     */
    private fun trackDetailShow(aiCategoryBean: CategoryBean) {
        val cateValue = HashMap<String, Any>()
        cateValue["cate_id"] = aiCategoryBean.id
        cateValue["cate_name"] = EventTracker.getCategoryNameEn(aiCategoryBean)
        EventTracker.trackEvent("Cate_detail_show", cateValue)
    }

    /**
     * 显示刷新视图
     * 主线程
     */
    private fun showRefreshView() {
        try {
            // The retry view appears only when no category has been shown yet; a failure after
            // tabs exist leaves them in place.
            if (categoryList.isEmpty()) {
                binding.flRefresh.setVisibility(View.VISIBLE)
                val refreshView = LayoutInflater.from(binding.flRefresh.getContext())
                    .inflate(R.layout.layout_refresh_app, binding.flRefresh, false)
                refreshView.layoutParams.width = ScreenUtils.getAppScreenWidth()
                val shenceParams = HashMap<String, Any>()
                shenceParams["refresh_type"] = "app"
                shenceParams["game_id"] = ""
                shenceParams["game_name"] = ""
                shenceParams["type"] = ""
                refreshView.findViewById<View>(R.id.v_refresh).setOnClickListener { v -> onRefreshClick(shenceParams, v) }
                // Old content is removed first, so repeated failures leave a single retry view.
                binding.flRefresh.removeAllViews()
                binding.flRefresh.addView(refreshView)
                EventTracker.addSimpleExposureView(refreshView, "app_refresh_show", shenceParams)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 刷新点击事件处理程序
     * 主线程
     */
    private fun onRefreshClick(shenceParams: MutableMap<String, Any>, v: View?) {
        EventTracker.trackEvent("app_refresh_click", shenceParams)
        // A click records the event, hides the view and requests the categories again.
        binding.flRefresh.setVisibility(View.GONE)
        showProgressBar()
        gameViewModel.fetchCategories()
    }

    /**
     * 获取当前分类的相邻分类 ID
     * 主线程
     */
    val adjacentCateIds: List<Int> get() {
        val cateIds: MutableList<Int> = ArrayList()
        try {
            cateIds.add(categoryList[currentIndex].id)
            if (currentIndex > 0) {
                cateIds.add(categoryList[currentIndex - 1].id)
            }
            if (currentIndex + 1 < categoryList.size) {
                cateIds.add(categoryList[currentIndex + 1].id)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return cateIds
    }

    /**
     * 适配 TabLayout 宽度
     * 主线程
     */
    fun adjustTabWidths(tabLayout: TabLayout) {
        // Posting waits until the tabs just added have been attached and can report their widths.
        tabLayout.post {
            equalizeTabWidths(tabLayout)
        }
    }

    /**
     * 加载游戏分类
     */
    private fun loadCategories() {
        // Collection starts before the fetch is requested and also runs in mark-only mode, where
        // nothing is fetched.
        launchInActivity {
            gameViewModel.codeState.collect(CategoryResponseCollector(
                    showLoading = false,
                    loadingText = "loading...",
                    allowAppGlobal = false,
                    handleForceLogout = false,
                    activity = this@CateListActivity,
                    onSuccess = { list: List<CategoryBean> ->
                        LogUtils.d("获取到分类，设置分类")
                        setCategories(list)
                    }))
        }
        // A page opened for one mark or category shows no tabs, so it asks for none.
        if (!markOnly) gameViewModel.fetchCategories()
    }

    /**
     * Maps each response state to UI work on the activity. With showLoading false, start and
     * completion do nothing, and with handleForceLogout false the logout check is skipped.
     */
    private class CategoryResponseCollector(
        private val showLoading: Boolean,
        private val loadingText: String,
        private val allowAppGlobal: Boolean,
        private val handleForceLogout: Boolean,
        private val activity: CateListActivity,
        private val onSuccess: (List<CategoryBean>) -> Unit
    ) : FlowCollector<BaseResponse> {
        suspend fun handleResponse(resp: BaseResponse) {
            when (resp) {
                is StartResponse -> {
                    if (showLoading) {
                        APP.eventViewModel.showLoading(loadingText)
                    }
                }

                is SuccessResponse -> {
                    // The cast is unchecked, so items that are not CategoryBean fail only when
                    // they are used.
                    @Suppress("UNCHECKED_CAST")
                    val list: List<CategoryBean> = resp.data as List<CategoryBean>
                    onSuccess(list)
                    activity.hideProgressBar()
                }
                is EmptyResponse -> {
                    activity.hideProgressBar()
                }
                is FailureResponse -> {
                    // A failure dismisses the loading text when the response has info, hides the
                    // bar and offers the retry view when no categories are shown.
                    LogUtils.e("请求失败 = $resp ")
                    resp.info?.let {
                        APP.eventViewModel.dismissLoading(it)
                    }
                    if (handleForceLogout) {
                        val code = resp.code
                        // A missing code is passed on as 1.
                        AuthGuard.logoutIfUnauthorized(code ?: 1)
                    }
                    val tr = resp.exception
                    activity.hideProgressBar()
                    activity.showRefreshView()
                    LogUtils.e("获取分类失败！，code:" + tr.errorCode() + "  message:" + (tr.cause?.message ?: ""))
                }
                is CompletionResponse -> {
                    if (showLoading) {
                        APP.eventViewModel.dismissLoading(loadingText)
                    }
                }
            }
        }

        /**
         * Each value the flow emits is handled in order on the collecting coroutine.
         */
        override suspend fun emit(value: BaseResponse) {
            handleResponse(value)
        }
    }

}
