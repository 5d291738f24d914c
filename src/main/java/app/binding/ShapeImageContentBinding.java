/*
 * Binds a layout whose root view is itself a ShapeableImageView; there are no variables, ids or
 * included layouts. mapBindings fills one slot, and the constructor passes it up as shapeImage.
 * dirtyFlags marks a pending rebind: invalidateAll() sets 0x1 and schedules one, and
 * executeBindings() clears it.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.imageview.ShapeableImageView;

public class ShapeImageContentBinding extends ShapeImageBinding {

    private static final ViewDataBinding.IncludedLayouts includedLayouts = null;
    /**
     * Null because no ids are mapped; the only slot is the root, found by its tag.
     */
    private static final SparseIntArray viewIdToIndex = null;
    private long dirtyFlags = -1;

    public ShapeImageContentBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 1, includedLayouts, viewIdToIndex));
    }

    private ShapeImageContentBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (ShapeableImageView) bindings[0]
        );
        // shapeImage is the root, so this clears the root's marker tag before the binding is
        // stored on it.
        this.shapeImage.setTag(null);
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
        synchronized (this) {
            // Nothing is bound; resetting the flag is the whole pass.
            this.dirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Sets the single pending bit and schedules the pass that clears it.
            this.dirtyFlags = 0x1L;
        }
        requestRebind();
    }
}
