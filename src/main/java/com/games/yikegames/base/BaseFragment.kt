/*
 * Base for data-bound fragments that put off their setup until the fragment is both resumed and
 * visible. onViewCreated binds the inflated view and starts collecting the app-wide toast flow.
 * onResume and onHiddenChanged can each run lazyInit, but isLoaded lets it run only once per view,
 * and onDestroyView resets the flag so a recreated view is set up again. Glide requests are paused
 * in onPause and resumed in onResume.
 */
package com.games.yikegames.base

import android.os.Bundle
import android.view.View
import androidx.annotation.LayoutRes
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import app.dialog.LoadingDialog
import app.util.launchInFragment

/**
 * initView and initData run on the first visible onResume (or when a resumed hidden fragment is
 * shown), not in onViewCreated. The binding already exists by then.
 */
abstract class BaseFragment<DB : ViewDataBinding>(@LayoutRes layoutResId: Int = 0) : Fragment(layoutResId) {
    lateinit var binding: DB

    protected abstract fun initView()
    protected abstract fun initData()

    /**
     * Set once lazyInit has run for the current view, so onResume and onHiddenChanged do not both
     * initialize it.
     */
    private var isLoaded: Boolean = false
    private var loadDialog: LoadingDialog? = null

    /**
     * Exceptions from initView or initData are printed and swallowed; callers still set isLoaded
     * afterwards, so a failed setup is not retried for this view.
     */
    fun lazyInit() {
        try {
            initView()
            initData()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        isLoaded = false
    }

    override fun onPause() {
        super.onPause()
        try {
            Glide.with(APP.context).pauseRequests()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            Glide.with(APP.context).resumeRequests()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // A hidden fragment is not initialized until it is shown or a later onResume finds it visible.
        if (!isLoaded && !isHidden) {
            lazyInit()
            LogUtils.i("${javaClass.simpleName} lazyInit onResume!!!!!!!")
            isLoaded = true
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // A fragment that was resumed while hidden skipped setup in onResume, so it initializes
        // here once it becomes visible.
        if (!hidden && !isLoaded && isResumed) {
            lazyInit()
            LogUtils.i("${javaClass.simpleName} lazyInit onHiddenChanged!!!!!!!")
            isLoaded = true
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The !! turns a null bind result into an exception, so the layout given as layoutResId is
        // expected to be a data-binding layout.
        binding = DataBindingUtil.bind(view)!!
        initToastObserver()
    }

    /**
     * Null or empty messages are skipped, so only real text is shown as a toast.
     */
    private fun initToastObserver() {
        launchInFragment {
            APP.eventViewModel.toastFlow.collect {
                if (!it.isNullOrEmpty()) {
                    ToastUtils.showShort(it)
                }
            }
        }
    }
}
