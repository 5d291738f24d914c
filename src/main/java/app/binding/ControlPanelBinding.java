/*
 * Maps a large control screen's views, buttons, text fields, switches and labels, to typed fields,
 * and forwards rebinds to an included title binding. The public constructor has mapBindings fill
 * 44 slots from the view tree. Slot 0 is the root, slot 1 the view_title child binding, and slots
 * 2 to 43 the views with the listed ids. The private constructor casts each slot to the type of
 * the matching base class parameter. dirtyFlags uses bit 0x1 for a title change and bit 0x2 for a
 * full invalidation, guarded by the instance lock. executeBindings() clears both bits and then
 * runs the child's pending bindings.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.library.baseAdapters.BR;

import com.games.yikegames.R;

public class ControlPanelBinding extends ActivityInfoBinding {

    private static final ViewDataBinding.IncludedLayouts includedLayouts;
    private static final SparseIntArray viewIdToIndex;

    static {
        // Forty-four slots; the include entry for slot 0, the root, places the view_title binding
        // in slot 1.
        includedLayouts = new ViewDataBinding.IncludedLayouts(44);
        includedLayouts.setIncludes(0, new String[]{"view_title"}, new int[]{1}, new int[]{R.layout.view_title});
        // Each id below is looked up under the root and its view stored in the given slot; the
        // super call takes these slots in its own parameter order, not in slot order.
        viewIdToIndex = new SparseIntArray();
        viewIdToIndex.put(R.id.et_display_name, 2);
        viewIdToIndex.put(R.id.track_fullscreen, 3);
        viewIdToIndex.put(R.id.save_global, 4);
        viewIdToIndex.put(R.id.save_package, 5);
        viewIdToIndex.put(R.id.track_pause, 6);
        viewIdToIndex.put(R.id.btn_setup, 7);
        viewIdToIndex.put(R.id.track_seek, 8);
        viewIdToIndex.put(R.id.track_vol_gesture, 9);
        viewIdToIndex.put(R.id.et_roar_file_path, 10);
        viewIdToIndex.put(R.id.track_exit, 11);
        viewIdToIndex.put(R.id.track_hook, 12);
        viewIdToIndex.put(R.id.btn_download, 13);
        viewIdToIndex.put(R.id.btn_browse, 14);
        viewIdToIndex.put(R.id.track_scale, 15);
        viewIdToIndex.put(R.id.btn_playback, 16);
        viewIdToIndex.put(R.id.btn_tutorial, 17);
        viewIdToIndex.put(R.id.et_bsv, 18);
        viewIdToIndex.put(R.id.switch_enable, 19);
        viewIdToIndex.put(R.id.btn_apk_check, 20);
        viewIdToIndex.put(R.id.btn_obb_check, 21);
        viewIdToIndex.put(R.id.btn_floatview, 22);
        viewIdToIndex.put(R.id.btn_fly, 23);
        viewIdToIndex.put(R.id.et_nativeLibs, 24);
        viewIdToIndex.put(R.id.btn_build, 25);
        viewIdToIndex.put(R.id.et_export_apk, 26);
        viewIdToIndex.put(R.id.btn_auto_orientation, 27);
        viewIdToIndex.put(R.id.et_shared_drive, 28);
        viewIdToIndex.put(R.id.btn_extend_opengl, 29);
        viewIdToIndex.put(R.id.et_matrix_request, 30);
        viewIdToIndex.put(R.id.btn_extend_window, 31);
        viewIdToIndex.put(R.id.et_window_area_size, 32);
        viewIdToIndex.put(R.id.btn_settings, 33);
        viewIdToIndex.put(R.id.mods_count, 34);
        viewIdToIndex.put(R.id.btn_manage, 35);
        viewIdToIndex.put(R.id.root_text, 36);
        viewIdToIndex.put(R.id.btn_browse_root, 37);
        viewIdToIndex.put(R.id.btn_plugins, 38);
        viewIdToIndex.put(R.id.et_game_plugins, 39);
        viewIdToIndex.put(R.id.btn_launch, 40);
        viewIdToIndex.put(R.id.img_persistent, 41);
        viewIdToIndex.put(R.id.img_cpumask, 42);
        viewIdToIndex.put(R.id.track_render_nodes, 43);
    }

    /**
     * The root view from slot 0, kept so its marker tag can be cleared.
     */
    private final ConstraintLayout rootLayout;
    /**
     * All bits are set until the constructor's call to invalidateAll() replaces them.
     */
    private long dirtyFlags = -1;

    public ControlPanelBinding(DataBindingComponent bindingComponent, View root) {
        // mapBindings returns the slots as an Object[] sized 44, which the private constructor
        // unpacks.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 44, includedLayouts, viewIdToIndex));
    }

    private ControlPanelBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A localFieldCount of 1 gives one observed slot, local field 0, which onFieldChange()
        // treats as viewTitle.
        super(bindingComponent, root, 1
                , (Button) bindings[40]
                , (Button) bindings[16]
                , (Button) bindings[23]
                , (Button) bindings[14]
                , (Button) bindings[24]
                , (Button) bindings[33]
                , (Button) bindings[35]
                , (Button) bindings[28]
                , (Button) bindings[30]
                , (Button) bindings[32]
                , (Button) bindings[13]
                , (Button) bindings[22]
                , (Button) bindings[20]
                , (Button) bindings[21]
                , (Button) bindings[5]
                , (Button) bindings[4]
                , (Button) bindings[25]
                , (Button) bindings[17]
                , (Button) bindings[27]
                , (Button) bindings[29]
                , (Button) bindings[31]
                , (Button) bindings[37]
                , (Button) bindings[38]
                , (EditText) bindings[26]
                , (EditText) bindings[18]
                , (EditText) bindings[2]
                , (EditText) bindings[10]
                , (ImageView) bindings[41]
                , (ImageView) bindings[42]
                , (LinearLayout) bindings[7]
                , (TextView) bindings[39]
                , (RelativeLayout) bindings[43]
                , (SwitchCompat) bindings[19]
                , (SwitchCompat) bindings[3]
                , (TextView) bindings[36]
                , (TextView) bindings[34]
                , (TextView) bindings[9]
                , (TextView) bindings[8]
                , (TextView) bindings[6]
                , (TextView) bindings[15]
                , (TextView) bindings[12]
                , (TextView) bindings[11]
                , (ViewTitleBinding) bindings[1]
        );
        this.rootLayout = (ConstraintLayout) bindings[0];
        // Clears the marker tag that mapBindings read on the root, so it does not stay on the
        // view.
        this.rootLayout.setTag(null);
        // Makes this binding the container of viewTitle, so rebinds the child requests go through
        // this binding.
        setContainedBinding(this.viewTitle);
        // Stores this binding on the root view, so it can be looked up again from that view.
        setRootTag(root);
        // Must come after every field is set: it writes 0x2 to dirtyFlags, resets viewTitle and
        // schedules the first rebind.
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // This layout declares no variables, so no id is accepted.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only local field 0 exists, since the base class got a count of 1; other ids return false
        // and cause no rebind.
        if (localFieldId != 0) {
            return false;
        }
        return onViewTitleChanged((ViewTitleBinding) object, fieldId);
    }

    private boolean onViewTitleChanged(ViewTitleBinding viewTitle, int fieldId) {
        // For the catch-all id, bit 0x1 is ORed in. For example, 0x2 left by invalidateAll()
        // becomes 0x3, and hasPendingBindings() stays true until executeBindings() runs. Any other
        // field id returns false and leaves the flags unchanged.
        if (fieldId == BR._all) {
            synchronized (this) {
                this.dirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Cleared under the lock before the child runs, so a title change reported during the
            // pass sets 0x1 again and is not lost.
            this.dirtyFlags = 0;
        }
        // The layout binds nothing itself; the only work is the included title's pending bindings.
        executeBindingsOn(this.viewTitle);
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.dirtyFlags != 0) {
                return true;
            }
        }
        // Read outside the lock; own flags at 0 but a dirty viewTitle still gives true.
        if (this.viewTitle.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assignment, not OR: any 0x1 bit from an earlier title change is dropped, as a full
            // pass covers it.
            this.dirtyFlags = 0x2L;
        }
        // The child is reset before requestRebind() so the scheduled pass finds viewTitle dirty as
        // well.
        this.viewTitle.invalidateAll();
        requestRebind();
    }
}
