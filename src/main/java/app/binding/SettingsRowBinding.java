/*
 * Binds a ConstraintLayout root holding three rows of buttons, icons and text, found by id and
 * passed to ThreeRowBinding. mapBindings fills eleven slots, the root at 0 and the mapped views at
 * 1 to 10. The private constructor casts each one to the type ThreeRowBinding expects, clears the
 * root's tag, records the binding on the root and marks it dirty. Nothing is bound from data, so
 * executeBindings only resets the dirty flag.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public class SettingsRowBinding extends ThreeRowBinding {
   private static final ViewDataBinding.IncludedLayouts sIncludes = null;
   private static final SparseIntArray sViewsWithIds;
   private long dirtyFlags;
   private final ConstraintLayout rootConstraint;

   static {
      // Ten ids map to slots 1 through 10; with the root at slot 0, this gives the eleven slots
      // passed to mapBindings.
      sViewsWithIds = new SparseIntArray();
      sViewsWithIds.put(2131362601, 1);
      sViewsWithIds.put(2131363554, 2);
      sViewsWithIds.put(2131363547, 3);
      sViewsWithIds.put(2131362711, 4);
      sViewsWithIds.put(2131362709, 5);
      sViewsWithIds.put(2131362710, 6);
      sViewsWithIds.put(2131362600, 7);
      sViewsWithIds.put(2131363546, 8);
      sViewsWithIds.put(2131362475, 9);
      sViewsWithIds.put(2131362476, 10);
   }

   public SettingsRowBinding(DataBindingComponent component, View root) {
      this(component, root, mapBindings(component, root, 11, sIncludes, sViewsWithIds));
   }

   @Override
   protected void executeBindings() {
      synchronized(this) {
         this.dirtyFlags = 0L;
      }
   }

   @Override
   public boolean hasPendingBindings() {
      // The lock is shared with the writers of the flag.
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

   private SettingsRowBinding(DataBindingComponent component, View root, Object[] bindings) {
      // Arguments follow ThreeRowBinding's order of buttons, icons, rows and texts, so slots are
      // picked out of order; for example, firstText comes from slot 8 and thirdText from slot 2.
      // The three LinearLayouts and the three TextViews share types, so a swapped index there
      // binds the wrong view without any error.
      super(component, root, 0, (ImageButton)bindings[9], (ImageButton)bindings[10], (ImageView)bindings[7], (ImageView)bindings[1], (LinearLayout)bindings[5], (LinearLayout)bindings[6], (LinearLayout)bindings[4], (TextView)bindings[8], (TextView)bindings[3], (TextView)bindings[2]);
      // -1 marks all bits; invalidateAll gives 1 and executeBindings 0.
      this.dirtyFlags = -1L;
      this.rootConstraint = (ConstraintLayout)bindings[0];
      this.rootConstraint.setTag((Object)null);
      this.setRootTag(root);
      this.invalidateAll();
   }
}
