/*
 * Decides exposure reporting for a category group's RecyclerView and fills the exposure properties
 * with the games that are fully visible. For a plain linear layout the names come from each item's
 * shenceParams, and for a grid layout from EventTracker.getGoodsGameName; ids come from each
 * item's code in both cases. Ids and names are joined with commas in visible order and attached
 * only when the category's newType is not cate. Exposure is always allowed, because every path,
 * the exception path included, returns true.
 */
package com.games.yikegames.ui.main.adapter

import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.LogUtils
import com.games.yikegames.logic.model.CategoryBean
import com.games.yikegames.uitl.EventTracker
import com.sensorsdata.analytics.android.sdk.core.business.exposure.SAExposureData
import com.sensorsdata.analytics.android.sdk.core.business.exposure.SAExposureListener

class GroupExposureListener internal constructor(private val recyclerView: RecyclerView?, private val bean: CategoryBean) : SAExposureListener {
    override fun shouldExposure(view: View?, exposureData: SAExposureData?): Boolean {

        try {
            if (exposureData != null && recyclerView != null) {
                var gameIds = ""
                var gameNames = ""
                // GridLayoutManager extends LinearLayoutManager, so grids must be excluded here or
                // they would take this branch instead of the grid one.
                if (recyclerView.layoutManager is LinearLayoutManager && recyclerView.layoutManager !is GridLayoutManager) {
                    val firstVisible =
                        (recyclerView.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
                    val lastVisible =
                        (recyclerView.layoutManager as LinearLayoutManager).findLastCompletelyVisibleItemPosition()
                    // A comma follows every index except lastVisible; with firstVisible 2,
                    // lastVisible 4 and codes a, b and c at those positions, gameIds becomes
                    // a,b,c.
                    for (index in firstVisible..lastVisible) {
                        gameIds += bean.list[index].code
                        // A missing shenceParams or game_name adds an empty name, which leaves a
                        // blank slot between commas.
                        gameNames+= bean.list[index].shenceParams?.game_name?:""
                        if (index == lastVisible) {

                        } else {
                            gameIds += ","
                            gameNames += ","
                        }
                    }

                } else if (recyclerView.layoutManager is GridLayoutManager) {
                    val firstVisible =
                        (recyclerView.layoutManager as GridLayoutManager).findFirstCompletelyVisibleItemPosition()
                    val lastVisible =
                        (recyclerView.layoutManager as GridLayoutManager).findLastCompletelyVisibleItemPosition()
                    for (index in firstVisible..lastVisible) {
                        gameIds += bean.list[index].code
                        gameNames+= EventTracker.getGoodsGameName(bean.list[index])
                        if (index == lastVisible) {

                        } else {
                            gameIds += ","
                            gameNames += ","
                        }
                    }
                }
                // Category-type groups get no game properties but are still reported as exposed,
                // and a null properties object skips both puts.
                if (bean.newType != "cate") {
                    exposureData.properties?.put("game_id", gameIds)
                    exposureData.properties?.put("game_name", gameNames)
                }
                return true
            }
        }catch (e:Exception){
            // Any error while reading positions or list entries is logged, and exposure is still
            // allowed.
            LogUtils.e("分组曝光异常",e)
            e.printStackTrace()
        }
        return true
    }

    /**
     * Nothing further is done once the exposure has been reported.
     */
    override fun didExposure(view: View?, exposureData: SAExposureData?) {}

}
