/*
 * Maps a three-card item layout's views to typed fields; the layout has no data variables to
 * apply. The public constructor has mapBindings fill twelve slots. Slots 3 to 11 come from the
 * listed ids, and slots 0 to 2 hold the root, a LinearLayout and an include view, all found by
 * their binding tags. The private constructor casts the slots for the base class. dirtyFlags is
 * the only state: invalidateAll() sets it to 0x1 and schedules a rebind, executeBindings() clears
 * it, and hasPendingBindings() reports whether it is nonzero.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.games.yikegames.R;
import com.google.android.material.imageview.ShapeableImageView;

public class CardListItemBinding extends CardListItemBaseBinding {

    /**
     * No included layouts are declared, so slot 2 holds the include's plain view rather than a
     * child binding.
     */
    private static final ViewDataBinding.IncludedLayouts includedLayouts = null;
    private static final SparseIntArray viewIdToIndex;

    static {
        viewIdToIndex = new SparseIntArray();
        viewIdToIndex.put(R.id.layout1, 3);
        viewIdToIndex.put(R.id.img1, 4);
        viewIdToIndex.put(R.id.cover1, 5);
        viewIdToIndex.put(R.id.layout2, 6);
        viewIdToIndex.put(R.id.img2, 7);
        viewIdToIndex.put(R.id.cover2, 8);
        viewIdToIndex.put(R.id.layout3, 9);
        viewIdToIndex.put(R.id.img3, 10);
        viewIdToIndex.put(R.id.cover3, 11);
    }

    private final CardView cardView;
    private final LinearLayout linearLayout;
    private final IncludeItemBinding includeBinding;
    /**
     * Starts with all bits set; the constructor's invalidateAll() replaces it with 0x1.
     */
    private long dirtyFlags = -1;

    public CardListItemBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 12, includedLayouts, viewIdToIndex));
    }

    private CardListItemBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // There are no observed fields, so localFieldCount is 0 and onFieldChange() always returns
        // false.
        super(bindingComponent, root, 0
                , (ShapeableImageView) bindings[4]
                , (ShapeableImageView) bindings[7]
                , (ShapeableImageView) bindings[10]
                , (LinearLayout) bindings[3]
                , (LinearLayout) bindings[6]
                , (LinearLayout) bindings[9]
                , (TextView) bindings[5]
                , (TextView) bindings[8]
                , (TextView) bindings[11]
        );
        this.cardView = (CardView) bindings[0];
        // Clears the marker tags mapBindings used to find slots 0 and 1, so they are not left on
        // those views.
        this.cardView.setTag(null);
        this.linearLayout = (LinearLayout) bindings[1];
        this.linearLayout.setTag(null);
        // The include view is bound directly with IncludeItemBinding.bind rather than registered
        // as a contained binding. As a result, executeBindings() and hasPendingBindings() never
        // touch it.
        includeBinding = bindings[2] != null ? IncludeItemBinding.bind((View) bindings[2]) : null;
        // Stores this binding on the root view so it can be looked up again from that view.
        setRootTag(root);
        // Runs last, once every field is assigned, so the first scheduled rebind sees a complete
        // binding.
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
        // Resetting the flags is the whole rebind here, since there are no variables or child
        // bindings to apply.
        synchronized (this) {
            this.dirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Nonzero means invalidateAll() ran after the last executeBindings(); with 0x1 set,
            // the answer is true.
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
        // Asks the library to schedule a rebind pass, which later calls executeBindings() and
        // brings the flags back to 0.
        requestRebind();
    }
}
