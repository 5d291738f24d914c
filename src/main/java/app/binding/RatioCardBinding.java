/*
 * Binds a game card layout to the fields of HomeGamesItemBinding; the layout has no variables or
 * included layouts. The public constructor has mapBindings fill eight slots. The root comes from
 * its tag in slot 0, and the listed ids fill slots 1 to 7. The private constructor passes all
 * eight to the superclass, which stores them. dirtyFlags marks a pending rebind: invalidateAll()
 * sets 0x1 and schedules one, and executeBindings() resets it.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.games.yikegames.R;
import com.games.yikegames.widget.ratio.RatioFrameLayout;
import com.google.android.material.imageview.ShapeableImageView;

public class RatioCardBinding extends HomeGamesItemBinding {

    /**
     * Null because no layouts are included, so every slot holds a plain view.
     */
    private static final ViewDataBinding.IncludedLayouts includedLayouts = null;
    private static final SparseIntArray viewIdToIndex;

    static {
        // Slots 1 to 7 are filled from these ids; slot 0 is left for the root.
        viewIdToIndex = new SparseIntArray();
        viewIdToIndex.put(R.id.ratio_frame, 1);
        viewIdToIndex.put(R.id.img_project, 2);
        viewIdToIndex.put(R.id.img_label, 3);
        viewIdToIndex.put(R.id.guideline, 4);
        viewIdToIndex.put(R.id.text_name, 5);
        viewIdToIndex.put(R.id.comment_label, 6);
        viewIdToIndex.put(R.id.comment_value, 7);
    }

    /**
     * Starts with all bits set; the constructor's invalidateAll() replaces it with 0x1.
     */
    private long dirtyFlags = -1;

    public RatioCardBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 8, includedLayouts, viewIdToIndex));
    }

    private RatioCardBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The local field count is 0, so onFieldChange() never has a field to handle. Slot 0, the
        // root, is passed up and stored by the superclass as rootLayout.
        super(bindingComponent, root, 0
                , (RatioFrameLayout) bindings[1]
                , (ShapeableImageView) bindings[2]
                , (ShapeableImageView) bindings[4]
                , (ConstraintLayout) bindings[3]
                , (RelativeLayout) bindings[0]
                , (TextView) bindings[6]
                , (TextView) bindings[5]
                , (TextView) bindings[7]
        );
        // Clears the marker tag on the root set by the superclass. Then it stores this binding on
        // the root view and schedules the first rebind.
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // This layout declares no variables, so no id is accepted.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // Resetting the flag is all the pass does, since no values are bound into the views.
        synchronized (this) {
            this.dirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // True from construction until the first executeBindings() and again after each
            // invalidateAll().
            if (this.dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.dirtyFlags = 0x1L;
        }
        requestRebind();
    }
}
