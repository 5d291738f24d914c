/*
 * Binds a grid panel layout to GridPanelBinding's fields; the layout has no variables or included
 * layouts. The public constructor has mapBindings fill five slots, with slot 0 for the root
 * FrameLayout and slots 1 to 4 from the listed ids. The private constructor casts them for the
 * base class. dirtyFlags records whether a rebind is pending: invalidateAll() sets 0x1 and
 * schedules one, and executeBindings() clears it.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.games.yikegames.R;
import com.makeramen.roundedimageview.RoundedImageView;

public class GridPanelContentBinding extends GridPanelBinding {

    /**
     * Null because the layout includes no other layouts, so no slot holds a child binding.
     */
    private static final ViewDataBinding.IncludedLayouts includedLayouts = null;
    private static final SparseIntArray viewIdToIndex;

    static {
        viewIdToIndex = new SparseIntArray();
        viewIdToIndex.put(R.id.grid_layout, 1);
        viewIdToIndex.put(R.id.img_rounded, 2);
        viewIdToIndex.put(R.id.btn_edit_panel, 3);
        viewIdToIndex.put(R.id.text_panel, 4);
    }

    private final FrameLayout rootLayout;
    /**
     * All bits are set until the constructor's invalidateAll() writes 0x1.
     */
    private long dirtyFlags = -1;

    public GridPanelContentBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, includedLayouts, viewIdToIndex));
    }

    private GridPanelContentBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A count of 0 leaves no observed fields, so onFieldChange() has nothing to react to.
        super(bindingComponent, root, 0
                , (GridView) bindings[4]
                , (ImageButton) bindings[3]
                , (RoundedImageView) bindings[1]
                , (TextView) bindings[2]
        );
        this.rootLayout = (FrameLayout) bindings[0];
        // Clears the marker tag mapBindings used to find the root, then stores this binding on the
        // root view.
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
        synchronized (this) {
            // Clearing the flag is the whole pass; there are no variables to push into views.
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
            // Replaces whatever was pending with the single bit, then schedules the pass that
            // clears it.
            this.dirtyFlags = 0x1L;
        }
        requestRebind();
    }
}
