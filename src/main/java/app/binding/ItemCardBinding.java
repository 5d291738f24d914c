/*
 * Binds a FrameLayout root with four views found by id and passes them to ItemCardBase.
 * mapBindings fills five slots, the root at 0 and the mapped views at 1 to 4. The private
 * constructor casts each one, clears the root's tag, records the binding on the root and marks it
 * dirty. executeBindings has no data to apply and only clears the dirty flag.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public class ItemCardBinding extends ItemCardBase {
   private static final ViewDataBinding.IncludedLayouts sIncludes = null;
   /**
    * Four ids map to slots 1 through 4; slot 0 is the root, so five slots are requested below.
    */
   private static final SparseIntArray sViewsWithIds = new SparseIntArray();
   private long dirtyFlags;
   private final FrameLayout rootFrame;

   static {
      sViewsWithIds.put(2131363185, 1);
      sViewsWithIds.put(2131362627, 2);
      sViewsWithIds.put(2131362395, 3);
      sViewsWithIds.put(2131363453, 4);
   }

   public ItemCardBinding(DataBindingComponent component, View root) {
      this(component, root, mapBindings(component, root, 5, sIncludes, sViewsWithIds));
   }

   @Override
   protected void executeBindings() {
      synchronized(this) {
         this.dirtyFlags = 0L;
      }
   }

   @Override
   public boolean hasPendingBindings() {
      // Reads the flag under the lock that guards its writes.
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

   private ItemCardBinding(DataBindingComponent component, View root, Object[] bindings) {
      // ItemCardBase takes slot 3 first and slot 1 third, so the arguments follow its parameter
      // order, not slot order; a wrong index surfaces as ClassCastException when the types differ.
      super(component, root, 0, (FrameLayout)bindings[3], (ImageView)bindings[2], (LinearLayout)bindings[1], (TextView)bindings[4]);
      // -1 marks all bits; invalidateAll sets 1 and executeBindings resets it to 0.
      this.dirtyFlags = -1L;
      this.rootFrame = (FrameLayout)bindings[0];
      // Clears the root's tag before setRootTag stores this binding there.
      this.rootFrame.setTag((Object)null);
      this.setRootTag(root);
      this.invalidateAll();
   }
}
