/*
 * Binds a refreshable list layout to RefreshListBinding's fields; the layout has no variables or
 * included layouts. The public constructor has mapBindings fill five slots: slot 0 is the root
 * FrameLayout and slots 1 to 4 come from the listed ids. The private constructor casts them for
 * the base class. dirtyFlags marks a pending rebind: invalidateAll() sets 0x1 and schedules one,
 * and executeBindings() clears it.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.games.yikegames.R;
import com.games.yikegames.widget.AutoLoadRecyclerView;
import com.games.yikegames.widget.load.LoadingPage;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

public class RefreshListContentBinding extends RefreshListBinding {

    /**
     * Null because no layouts are included, so no slot holds a child binding.
     */
    private static final ViewDataBinding.IncludedLayouts includedLayouts = null;
    private static final SparseIntArray viewIdToIndex;

    static {
        viewIdToIndex = new SparseIntArray();
        viewIdToIndex.put(R.id.refreshLayout, 1);
        viewIdToIndex.put(R.id.recyclerView, 2);
        viewIdToIndex.put(R.id.container, 3);
        viewIdToIndex.put(R.id.loadingPage, 4);
    }

    private final FrameLayout rootLayout;
    /**
     * All bits are set until the constructor's invalidateAll() writes 0x1.
     */
    private long dirtyFlags = -1;

    public RefreshListContentBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, includedLayouts, viewIdToIndex));
    }

    private RefreshListContentBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 0 means nothing is observed, so onFieldChange() has no field to
        // handle.
        super(bindingComponent, root, 0
                , (FrameLayout) bindings[3]
                , (LoadingPage) bindings[4]
                , (AutoLoadRecyclerView) bindings[2]
                , (SmartRefreshLayout) bindings[1]
        );
        this.rootLayout = (FrameLayout) bindings[0];
        // Clears the marker tag mapBindings read on the root, then stores this binding on the root
        // view.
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
        // No values are bound here; clearing the flag is the whole pass.
        synchronized (this) {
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
            // Replaces any pending bits with 0x1 and schedules the pass that clears it.
            this.dirtyFlags = 0x1L;
        }
        requestRebind();
    }
}
