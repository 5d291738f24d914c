/*
 * Maps a header layout's views to typed fields and passes rebinds on to an included title binding.
 * The public constructor has mapBindings fill five slots: slot 0 is the root, slot 1 the
 * view_title child binding, and slots 2 to 4 the views with the listed ids. The private
 * constructor casts them for the base class. dirtyFlags, read and written under the instance lock,
 * holds pending work: invalidateAll() sets it, onFieldChange() can add a bit, and
 * executeBindings() clears it before running the child.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.library.baseAdapters.BR;

import com.games.yikegames.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class AvatarHeaderBinding extends AvatarHeaderBaseBinding {

    private static final ViewDataBinding.IncludedLayouts includedLayouts;
    private static final SparseIntArray viewIdToIndex;

    static {
        // Five slots in all; the include entry for slot 0, the root, puts the view_title layout's
        // binding into slot 1.
        includedLayouts = new ViewDataBinding.IncludedLayouts(5);
        includedLayouts.setIncludes(0, new String[]{"view_title"}, new int[]{1}, new int[]{R.layout.view_title});
        viewIdToIndex = new SparseIntArray();
        viewIdToIndex.put(R.id.avatar, 2);
        viewIdToIndex.put(R.id.icon, 3);
        viewIdToIndex.put(R.id.name, 4);
    }

    private final ConstraintLayout rootLayout;
    private long dirtyFlags = -1;

    public AvatarHeaderBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, includedLayouts, viewIdToIndex));
    }

    private AvatarHeaderBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
                , (CircleImageView) bindings[2]
                , (ImageView) bindings[3]
                , (TextView) bindings[4]
                , (ViewTitleBinding) bindings[1]
        );
        this.rootLayout = (ConstraintLayout) bindings[0];
        // Clears the marker tag mapBindings used to find the root, so it is not left on the view.
        this.rootLayout.setTag(null);
        // Makes this binding the container of viewTitle, so rebinds the child asks for are routed
        // through this binding.
        setContainedBinding(this.viewTitle);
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
        // The base class was given one local field, so 0 is the only id that can refer to
        // viewTitle.
        if (localFieldId != 0) {
            return false;
        }
        return onViewTitleChanged((ViewTitleBinding) object, fieldId);
    }

    private boolean onViewTitleChanged(ViewTitleBinding viewTitle, int fieldId) {
        // Only the catch-all id marks the title: bit 0x1 is ORed in, so 0x2 after construction
        // becomes 0x3 until executeBindings() runs. Returning true asks for a rebind; any other id
        // changes nothing.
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
            // Clearing under the lock before the child runs means a change reported meanwhile sets
            // a bit again and is not lost.
            this.dirtyFlags = 0;
        }
        executeBindingsOn(this.viewTitle);
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.dirtyFlags != 0) {
                return true;
            }
        }
        // Checked outside the lock; pending work in viewTitle alone makes the answer true.
        if (this.viewTitle.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        // Bit 0x2 replaces any earlier flags. The child is reset before requestRebind() runs.
        synchronized (this) {
            this.dirtyFlags = 0x2L;
        }
        this.viewTitle.invalidateAll();
        requestRebind();
    }
}
