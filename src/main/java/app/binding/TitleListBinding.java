/*
 * Binds a ConstraintLayout root that includes a title layout and holds a RecyclerView, passing
 * both to RecyclerHolderBinding. Unlike the other bindings here, it owns a child ViewTitleBinding.
 * It registers that child as contained, observes it as local field 0, and forwards invalidateAll,
 * executeBindings and hasPendingBindings to it. Dirty bit 1 tracks title changes and bit 2 tracks
 * this binding's own invalidation.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

public class TitleListBinding extends RecyclerHolderBinding {
   private static final ViewDataBinding.IncludedLayouts sIncludes;
   private static final SparseIntArray sViewsWithIds;
   private long dirtyFlags;
   private final ConstraintLayout rootLayout;

   static {
      // Three slots: the root at 0, the included title binding at 1 and the RecyclerView at 2;
      // setIncludes records that the view in slot 0 contains the "view_title" include whose
      // binding fills slot 1.
      sIncludes = new ViewDataBinding.IncludedLayouts(3);
      sIncludes.setIncludes(0, new String[]{"view_title"}, new int[]{1}, new int[]{2131558880});
      sViewsWithIds = new SparseIntArray();
      // Only the RecyclerView is found by id, at slot 2.
      sViewsWithIds.put(2131363219, 2);
   }

   public TitleListBinding(DataBindingComponent component, View root) {
      this(component, root, mapBindings(component, root, 3, sIncludes, sViewsWithIds));
   }

   /**
    * Only fieldId 0 sets the title's bit; any other fieldId is reported as unhandled, so no rebind
    * is requested for it.
    */
   private boolean onChangeViewTitle(ViewTitleBinding viewTitle, int fieldId) {
      if(fieldId == 0) {
         synchronized(this) {
            // ORs in bit 1 so a pending bit 2 from invalidateAll is kept; for example, 2 becomes
            // 3.
            this.dirtyFlags |= 1L;
            return true;
         }
      } else {
         return false;
      }
   }

   @Override
   protected void executeBindings() {
      synchronized(this) {
         this.dirtyFlags = 0L;
      }

      // Called outside the lock; the child binding runs its own pending bindings, so the included
      // title is refreshed together with this one.
      executeBindingsOn(this.viewTitle);
   }

   @Override
   public boolean hasPendingBindings() {
      synchronized(this) {
         if(this.dirtyFlags != 0L) {
            return true;
         }
      }

      // Pending work in the child counts as pending here even when this binding's own flags are 0.
      if(this.viewTitle.hasPendingBindings()) {
         return true;
      } else {
         return false;
      }
   }

   @Override
   public void invalidateAll() {
      synchronized(this) {
         // Sets bit 2 only, replacing any earlier bit 1; the child's own invalidation is handled
         // by the next line.
         this.dirtyFlags = 2L;
      }
      // Invalidates the child as well, so its views are rebound along with this binding.
      this.viewTitle.invalidateAll();
      this.requestRebind();
   }

   @Override
   public boolean setVariable(int variableId, Object variable) {
      // This layout declares no variables, so no id is accepted.
      return false;
   }

   @Override
   protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
      switch(localFieldId) {
      case 0:
         // Local field 0 is the title binding, the only slot reserved by the count of 1 passed to
         // the constructor.
         return this.onChangeViewTitle((ViewTitleBinding)object, fieldId);
      default:
         return false;
      }
   }

   private TitleListBinding(DataBindingComponent component, View root, Object[] bindings) {
      // localFieldCount 1 reserves one observed slot, matching case 0 in onFieldChange.
      super(component, root, 1, (RecyclerView)bindings[2], (ViewTitleBinding)bindings[1]);
      this.dirtyFlags = -1L;
      this.rootLayout = (ConstraintLayout)bindings[0];
      this.rootLayout.setTag((Object)null);
      // Registers viewTitle as a child of this binding, so the library treats it as part of this
      // one.
      this.setContainedBinding(this.viewTitle);
      this.setRootTag(root);
      // invalidateAll calls viewTitle.invalidateAll, so slot 1 must hold a binding or construction
      // ends in NullPointerException.
      this.invalidateAll();
   }
}
