/*
 * Opens wheel dialogs at the bottom of the screen for four script calls: free columns, linked date
 * or time wheels, and linked province, city and district wheels. Each show path builds WheelViews
 * and fills them from option lists or trees. It links later wheels to earlier ones through list
 * providers, then hands them to show. That dialog answers the callback once with JSON read from
 * the wheels' selections.
 */
package com.syvonix.lib.applet.picker

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.externallib.wheel.WheelView
import com.syvonix.lib.applet.externallib.wheel.formatter.ValueFormatter
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.pagecore.components.wheel.model.CityOption
import com.syvonix.lib.applet.pagecore.components.wheel.model.WheelOption
import com.syvonix.lib.applet.pagecore.wheel.adapter.ActivityWheelAdapter
import com.syvonix.lib.applet.pagecore.wheel.adapter.ObjectWheelAdapter
import com.syvonix.lib.applet.pagecore.wheel.adapter.PickerWheelAdapter
import com.syvonix.lib.applet.pagecore.wheel.adapter.ValueWheelAdapter
import com.syvonix.lib.applet.picker.provider.CascadeListProvider
import com.syvonix.lib.applet.picker.provider.DualColumnListProvider
import com.syvonix.lib.applet.picker.provider.SingleColumnListProvider
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar

/**
 * The page's pickers: a wheel dialog opens over the page (one column, several columns, a date or a
 * time, a region) and its confirm answers the call with the choice; cancel answers it as failed.
 */
class PickerApi(private val activity: Activity) : BaseApi(activity) {

    override fun apis() = arrayOf(SHOW_PICKER, SHOW_MULTI_PICKER, SHOW_DATE_PICKER, SHOW_REGION_PICKER)

    /**
     * Runs on the main thread because it builds views and a dialog; other events do nothing here.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) = activity.runOnUiThread {
        when (event) {
            // One column: current is a single index, wrapped so showColumns reads it as column
            // 0's, and the answer is {"index": position}.
            SHOW_PICKER -> showColumns(listOf(param.optJSONArray("array") ?: JSONArray()), JSONArray().put(param.optInt("current")), callback) { JSONObject().put("index", it[0].currentPosition) }
            SHOW_MULTI_PICKER -> {
                val array = param.optJSONArray("array") ?: JSONArray()
                // Each entry of array is one column, and a non-array entry gives an empty column;
                // the answer lists every wheel's position.
                showColumns((0 until array.length()).map { array.optJSONArray(it) ?: JSONArray() }, param.optJSONArray("current") ?: JSONArray(), callback) { wheels ->
                    JSONObject().put("current", JSONArray(wheels.map { it.currentPosition }))
                }
            }
            // mode "time" gives hour and minute wheels; any other mode gives date wheels.
            SHOW_DATE_PICKER -> if (param.optString("mode") == "time") showTime(param, callback) else showDate(param, callback)
            SHOW_REGION_PICKER -> showRegion(param.optJSONArray("current"), callback)
        }
    }

    /**
     * The options have no children, so the columns move independently; a missing current entry
     * starts that wheel at position 0.
     */
    private fun showColumns(columns: List<JSONArray>, current: JSONArray, callback: ICallback, result: (List<WheelView>) -> JSONObject) {
        val wheels = columns.mapIndexed { i, column ->
            wheel(ValueWheelAdapter()).apply { setData((0 until column.length()).map { WheelOption(column.opt(it)) }, current.optInt(i)) }
        }
        show(wheels, callback) { result(wheels) }
    }

    /** Years, then the months of the chosen year, then the days of the chosen month, within the range; fields "year" or "month" stop earlier. */
    private fun showDate(param: JSONObject, callback: ICallback) {
        val range = param.optJSONObject("range")
        // Missing parts fall back by position: a start of "2024" becomes 2024-01-01, and an end of
        // "2024" becomes 2024-12-31.
        val start = dateParts(range?.optString("start"), intArrayOf(1900, 1, 1))
        val end = dateParts(range?.optString("end"), intArrayOf(2100, 12, 31))
        val today = Calendar.getInstance()
        // Calendar.MONTH counts from 0, hence the +1 to match the 1-based months in the tree.
        val current = dateParts(param.optString("current"), intArrayOf(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH)))
        val levels = when (param.optString("fields")) { "year" -> 1; "month" -> 2; else -> 3 }
        // Builds the tree clipped to the range. For example, start 2023-11-15 and end 2024-02-10
        // give months 11..12 of 2023 and 1..2 of 2024, days 15..30 for November 2023 and days
        // 1..10 for February 2024.
        val years = (start[0]..end[0]).map { year ->
            val months = (if (year == start[0]) start[1] else 1)..(if (year == end[0]) end[1] else 12)
            WheelOption(year, if (levels < 2) null else months.map { month ->
                val last = Calendar.getInstance().apply { clear(); set(year, month - 1, 1) }.getActualMaximum(Calendar.DAY_OF_MONTH)
                // The end day is capped at the month's last day, so an end of 2024-02-31 stops at
                // 29.
                val days = (if (year == start[0] && month == start[1]) start[2] else 1)..(if (year == end[0] && month == end[1]) minOf(end[2], last) else last)
                WheelOption(month, if (levels < 3) null else days.map { WheelOption(it) })
            })
        }
        // take(levels) keeps one, two or three wheels to match fields.
        val wheels = listOf(wheel(ActivityWheelAdapter(activity)), wheel(PickerWheelAdapter()), wheel(PickerWheelAdapter())).take(levels)
        // current, as Ints, is matched against the option values to choose the starting positions.
        linkTree(wheels, years, current.toList())
        show(wheels, callback) {
            // The year is padded to four digits and the month and day to two, joined by "-":
            // 2024-02-09, or 2024-02 with fields "month".
            JSONObject().put("value", wheels.joinToString("-") { w -> (w.getSelectedItem() as WheelOption).value.let { if (w === wheels[0]) "%04d".format(it) else "%02d".format(it) } })
        }
    }

    /** Hours, then the minutes of the chosen hour, within the range. */
    private fun showTime(param: JSONObject, callback: ICallback) {
        val range = param.optJSONObject("range")
        val start = timeParts(range?.optString("start"), intArrayOf(0, 0))
        val end = timeParts(range?.optString("end"), intArrayOf(23, 59))
        val now = Calendar.getInstance()
        val current = timeParts(param.optString("current"), intArrayOf(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)))
        // For example, start 09:30 and end 11:15 give hours 9, 10 and 11 with minutes 30..59,
        // 0..59 and 0..15.
        val hours = (start[0]..end[0]).map { hour ->
            WheelOption(hour, ((if (hour == start[0]) start[1] else 0)..(if (hour == end[0]) end[1] else 59)).map { WheelOption(it) })
        }
        val wheels = listOf(wheel(PickerWheelAdapter()), wheel(PickerWheelAdapter()))
        linkTree(wheels, hours, current.toList())
        // Both parts are padded to two digits, for example "10:05".
        show(wheels, callback) { JSONObject().put("value", wheels.joinToString(":") { "%02d".format((it.getSelectedItem() as WheelOption).value) }) }
    }

    /** Each wheel lists the children of the option chosen on the wheel before it. */
    private fun linkTree(wheels: List<WheelView>, first: List<WheelOption>, current: List<Any>) {
        // Position of the option whose value equals the wanted one; no match gives 0 instead of
        // indexOfFirst's -1.
        fun at(list: List<*>, value: Any) = list.indexOfFirst { (it as WheelOption).value == value }.coerceAtLeast(0)
        wheels[0].setData(first, at(first, current[0]))
        if (wheels.size == 2) {
            val provider = SingleColumnListProvider()
            wheels[1].setData(provider.provideLinkedItems(wheels[0]).let { it to at(it, current[1]) })
            // A new choice on the first wheel refills the second wheel, keeping its position index
            // rather than its value.
            wheels[0].onItemSelectedListener = WheelView.OnItemSelectedListener { w, _ -> wheels[1].setData(provider.provideLinkedItems(w), wheels[1].currentPosition) }
        } else if (wheels.size == 3) {
            val provider = DualColumnListProvider()
            wheels[1].setData(provider.provideSecondLevel(wheels[0]).let { it to at(it, current[1]) })
            wheels[2].setData(provider.provideThirdLevel(wheels[0], wheels[1]).let { it to at(it, current[2]) })
            wheels[0].onItemSelectedListener = WheelView.OnItemSelectedListener { w, _ -> wheels[1].setData(provider.provideSecondLevel(w), wheels[1].currentPosition) }
            wheels[1].onItemSelectedListener = WheelView.OnItemSelectedListener { w, _ -> wheels[2].setData(provider.provideThirdLevel(wheels[0], w), wheels[2].currentPosition) }
        }
    }

    /** Provinces, their cities and the cities' districts, from the runtime's region list (assets/fin-region.json). */
    private fun showRegion(current: JSONArray?, callback: ICallback) {
        // The region file is read from assets on every call. Its top array holds provinces; each
        // province's children are cities, and each city's children are plain district name
        // strings.
        val regions = JSONArray(activity.assets.open(REGION_FILE).bufferedReader().use { it.readText() })
        // Turns a JSON array of objects into a list; a missing array gives an empty list.
        fun names(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getJSONObject(it) }
        val provinces = names(regions).map { p ->
            CityOption(p.getString("name"), names(p.optJSONArray("children")).map { c ->
                val districts = c.optJSONArray("children") ?: JSONArray()
                CityOption.DistrictOption(c.getString("name"), (0 until districts.length()).map { CityOption.DistrictOption.WheelItemLeaf(districts.getString(it)) })
            })
        }
        // One formatter serves all three wheels and is also used to match current names and to
        // write the answer, so both sides compare the same text.
        val adapter = ObjectWheelAdapter()
        val wheels = List(3) { wheel(adapter) }
        val provider = CascadeListProvider()
        // Matches current[level] against the formatted names; no match, or no current, starts the
        // wheel at 0.
        fun at(list: List<*>, level: Int) = list.indexOfFirst { adapter.format(it) == current?.optString(level) }.coerceAtLeast(0)
        wheels[0].setData(provinces, at(provinces, 0))
        wheels[1].setData(provider.provideSecondLevel(wheels[0]).let { it to at(it, 1) })
        wheels[2].setData(provider.provideThirdLevel(wheels[0], wheels[1]).let { it to at(it, 2) })
        // Unlike the date wheels, a new province or city resets the next wheel to its first entry.
        wheels[0].onItemSelectedListener = WheelView.OnItemSelectedListener { w, _ -> wheels[1].setData(provider.provideSecondLevel(w), 0) }
        wheels[1].onItemSelectedListener = WheelView.OnItemSelectedListener { w, _ -> wheels[2].setData(provider.provideThirdLevel(wheels[0], w), 0) }
        // Answers the three formatted names in wheel order.
        show(wheels, callback) { JSONObject().put("value", JSONArray(wheels.map { adapter.format(it.getSelectedItem()) })) }
    }

    private fun WheelView.setData(data: Pair<List<*>, Int>) = setData(data.first, data.second)

    private fun wheel(formatter: ValueFormatter) = WheelView(activity).apply { this.formatter = formatter }

    private fun show(wheels: List<WheelView>, callback: ICallback, result: () -> JSONObject) {
        val dialog = Dialog(activity)
        // Cancel, confirm and the dialog's own cancel all reach answer; this flag lets only the
        // first of them call back.
        var answered = false
        fun answer(ok: Boolean) {
            if (answered) return
            answered = true
            // The dialog is dismissed before result() runs; the wheels keep their selections, so
            // reading them afterwards still works.
            dialog.dismiss()
            if (ok) callback.onSuccess(result()) else callback.onFail()
        }
        val buttons = LinearLayout(activity).apply {
            addView(Button(activity).apply { setText(android.R.string.cancel); setOnClickListener { answer(false) } })
            // A zero-width spacer with weight 1 pushes OK to the far end of the row.
            addView(LinearLayout(activity), LinearLayout.LayoutParams(0, 0, 1f))
            addView(Button(activity).apply { setText(android.R.string.ok); setOnClickListener { answer(true) } })
        }
        val columns = LinearLayout(activity).apply {
            gravity = Gravity.CENTER
            wheels.forEach { addView(it, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)) }
        }
        dialog.setContentView(LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; addView(buttons); addView(columns) })
        dialog.setOnCancelListener { answer(false) }
        dialog.window?.setGravity(Gravity.BOTTOM)
        dialog.show()
    }

    private fun dateParts(text: String?, defaults: IntArray): IntArray {
        // Non-numeric parts are dropped rather than kept as gaps, so later numbers move forward:
        // "2024-x-10" reads as year 2024, month 10 and the default day.
        val parts = text.orEmpty().split("-").mapNotNull { it.trim().toIntOrNull() }
        return IntArray(3) { parts.getOrNull(it) ?: defaults[it] }
    }

    /**
     * Works like dateParts, for "H:mm" text with two parts.
     */
    private fun timeParts(text: String?, defaults: IntArray): IntArray {
        val parts = text.orEmpty().split(":").mapNotNull { it.trim().toIntOrNull() }
        return IntArray(2) { parts.getOrNull(it) ?: defaults[it] }
    }

    companion object {
        const val SHOW_PICKER = "showPickerView"
        const val SHOW_MULTI_PICKER = "showMultiPickerView"
        const val SHOW_DATE_PICKER = "showDatePickerView"
        const val SHOW_REGION_PICKER = "showRegionPickerView"
        private const val REGION_FILE = "fin-region.json"
    }
}
