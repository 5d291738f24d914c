/*
 * Binds a layout whose only bound view is a FrameLayout: mapBindings is asked for a single slot,
 * with no includes and no id map, and that slot is handed to ActivityLoginBindBinding.
 * invalidateAll sets the dirty flag and asks for a rebind; executeBindings has nothing to push to
 * the view, so it only clears the flag.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public class FrameContainerBinding extends ActivityLoginBindBinding {
   private static final ViewDataBinding.IncludedLayouts sIncludes = null;
   /**
    * No id lookup is needed because the only slot, 0, is the root view itself.
    */
   private static final SparseIntArray sViewsWithIds = null;
   private long dirtyFlags;

   public FrameContainerBinding(DataBindingComponent component, View root) {
      this(component, root, mapBindings(component, root, 1, sIncludes, sViewsWithIds));
   }

   @Override
   protected void executeBindings() {
      synchronized(this) {
         this.dirtyFlags = 0L;
      }
   }

   @Override
   public boolean hasPendingBindings() {
      // Uses the same lock as the writes in executeBindings and invalidateAll, so the flag is read
      // consistently across threads.
      synchronized(this) {
         if(this.dirtyFlags != 0L) {
            return true;
         }
         return false;
      }
   }

   @Override
   public void invalidateAll() {
      synchronized(this) {
         this.dirtyFlags = 1L;
      }
      this.requestRebind();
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

   private FrameContainerBinding(DataBindingComponent component, View root, Object[] bindings) {
      super(component, root, 0, (FrameLayout)bindings[0]);
      // Starts fully dirty; invalidateAll below sets it to 1 and the first executeBindings to 0.
      this.dirtyFlags = -1L;
      // rootFrame is inherited from ActivityLoginBindBinding; its tag is cleared before setRootTag
      // records this binding on the root.
      this.rootFrame.setTag((Object)null);
      this.setRootTag(root);
      this.invalidateAll();
   }
}
