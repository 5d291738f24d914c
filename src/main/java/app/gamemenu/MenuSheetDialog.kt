package app.gamemenu

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import androidx.appcompat.app.AppCompatDialog
import androidx.recyclerview.widget.GridLayoutManager
import app.binding.DialogMiniMoreMenuBinding
import com.games.yikegames.logic.model.MenuInfo
import com.games.yikegames.ui.program.adapter.MoreMenuNormalAdapter

/**
 * A bottom menu of icon actions with a cancel row; a tap on an action dismisses the menu and hands
 * its key to onMenuClick. Callers size and place the window after show().
 */
abstract class MenuSheetDialog(activity: Activity, private val items: MutableList<MenuInfo>) :
    AppCompatDialog(activity) {

    protected abstract fun onMenuClick(key: String)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        val binding = DialogMiniMoreMenuBinding.inflate(layoutInflater)
        setContentView(binding.root)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setCanceledOnTouchOutside(true)
        binding.rvMenu.layoutManager = GridLayoutManager(context, 4)
        binding.rvMenu.adapter = MoreMenuNormalAdapter(items).apply {
            setOnItemClickListener { _, _, position ->
                dismiss()
                onMenuClick(items[position].key)
            }
        }
        binding.tvMenuCancel.setOnClickListener { dismiss() }
        binding.menuOutside.setOnClickListener { dismiss() }
    }
}
