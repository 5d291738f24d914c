/*
 * Binds a screen whose root CoordinatorLayout has twenty views found through the id map below and
 * passed to ContentLayoutBinding, which exposes them as public fields. The public constructor asks
 * mapBindings for 21 slots. The private one casts each slot to the type ContentLayoutBinding
 * expects, clears the root's tag, records the binding on the root and marks it dirty. No variables
 * or observables exist, so executeBindings only clears the dirty flags.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.games.yikegames.widget.RoundedCornerProgressBar;
import com.games.yikegames.widget.ratio.RatioFrameLayout;
import com.google.android.material.imageview.ShapeableImageView;

public class HomeContentBinding extends ContentLayoutBinding {
   private static final ViewDataBinding.IncludedLayouts sIncludes = null;
   /**
    * Twenty ids map to slots 1 through 20 and slot 0 is the root, which is why 21 slots are
    * requested below; each entry here must agree with the slot index used in the private
    * constructor.
    */
   private static final SparseIntArray sViewsWithIds = new SparseIntArray();
   private long dirtyFlags;
   /**
    * Root view of the layout, held only here because ContentLayoutBinding has no field for it.
    */
   private final CoordinatorLayout rootCoordinator;

   static {
      sViewsWithIds.put(2131362115, 1);
      sViewsWithIds.put(2131362468, 2);
      sViewsWithIds.put(2131362470, 3);
      sViewsWithIds.put(2131362564, 4);
      sViewsWithIds.put(2131363032, 5);
      sViewsWithIds.put(2131362563, 6);
      sViewsWithIds.put(2131362565, 7);
      sViewsWithIds.put(2131363485, 8);
      sViewsWithIds.put(2131362691, 9);
      sViewsWithIds.put(2131363484, 10);
      sViewsWithIds.put(2131363204, 11);
      sViewsWithIds.put(2131362113, 12);
      sViewsWithIds.put(2131362402, 13);
      sViewsWithIds.put(2131363069, 14);
      sViewsWithIds.put(2131363488, 15);
      sViewsWithIds.put(2131363490, 16);
      sViewsWithIds.put(2131362401, 17);
      sViewsWithIds.put(2131363202, 18);
      sViewsWithIds.put(2131363483, 19);
      sViewsWithIds.put(2131363482, 20);
   }

   public HomeContentBinding(DataBindingComponent component, View root) {
      this(component, root, mapBindings(component, root, 21, sIncludes, sViewsWithIds));
   }

   @Override
   protected void executeBindings() {
      synchronized(this) {
         this.dirtyFlags = 0L;
      }
   }

   @Override
   public boolean hasPendingBindings() {
      // The lock is shared with executeBindings and invalidateAll, so a pending change set on
      // another thread is seen.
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

   private HomeContentBinding(DataBindingComponent component, View root, Object[] bindings) {
      // Slot order differs from argument order; for example, ratioFrame comes from slot 12 and
      // contentLayout from slot 1. A wrong index throws ClassCastException when the cast type
      // differs, or binds the wrong view without error when slots share a type, as the six
      // TextViews and two RecyclerViews do.
      super(component, root, 0, (RatioFrameLayout)bindings[12], (ConstraintLayout)bindings[1], (FrameLayout)bindings[17], (FrameLayout)bindings[13], (ImageButton)bindings[2], (ImageButton)bindings[3], (ShapeableImageView)bindings[6], (ImageView)bindings[4], (ShapeableImageView)bindings[7], (LinearLayout)bindings[9], (NestedScrollView)bindings[5], (RoundedCornerProgressBar)bindings[14], (RecyclerView)bindings[18], (RecyclerView)bindings[11], (TextView)bindings[20], (TextView)bindings[19], (TextView)bindings[10], (TextView)bindings[8], (TextView)bindings[15], (TextView)bindings[16]);
      // -1 marks every bit dirty; invalidateAll then sets 1 and the first executeBindings clears
      // it to 0.
      this.dirtyFlags = -1L;
      this.rootCoordinator = (CoordinatorLayout)bindings[0];
      this.rootCoordinator.setTag((Object)null);
      // Records this binding on the root so it can be looked up from that view.
      this.setRootTag(root);
      this.invalidateAll();
   }
}
