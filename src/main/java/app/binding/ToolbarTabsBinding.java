/*
 * Binds a LinearLayout root holding a toolbar area, tabs, a ViewPager and a loading page, found by
 * id and passed to ToolbarTabsBase. mapBindings fills ten slots, the root at 0 and the mapped
 * views at 1 to 9. The private constructor casts each slot, clears the root's tag, records the
 * binding on the root and marks it dirty. No variables or observables exist, so executeBindings
 * only clears the dirty flag.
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
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

import com.games.yikegames.widget.load.LoadingPage;
import com.google.android.material.tabs.TabLayout;

public class ToolbarTabsBinding extends ToolbarTabsBase {
   private static final ViewDataBinding.IncludedLayouts sIncludes = null;
   private static final SparseIntArray sViewsWithIds;
   private long dirtyFlags;
   private final LinearLayout rootLayout;

   static {
      // Nine ids map to slots 1 through 9; slot 0 is the root, giving the ten slots requested
      // below.
      sViewsWithIds = new SparseIntArray();
      sViewsWithIds.put(2131362135, 1);
      sViewsWithIds.put(2131362628, 2);
      sViewsWithIds.put(2131362629, 3);
      sViewsWithIds.put(2131363611, 4);
      sViewsWithIds.put(2131362630, 5);
      sViewsWithIds.put(2131363342, 6);
      sViewsWithIds.put(2131362393, 7);
      sViewsWithIds.put(2131363706, 8);
      sViewsWithIds.put(2131363066, 9);
   }

   public ToolbarTabsBinding(DataBindingComponent component, View root) {
      this(component, root, mapBindings(component, root, 10, sIncludes, sViewsWithIds));
   }

   @Override
   protected void executeBindings() {
      synchronized(this) {
         this.dirtyFlags = 0L;
      }
   }

   @Override
   public boolean hasPendingBindings() {
      // Reads under the lock that guards the writes from executeBindings and invalidateAll.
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
      // localFieldCount 0 means no observables are registered, so this never marks the binding
      // dirty.
      return false;
   }

   private ToolbarTabsBinding(DataBindingComponent component, View root, Object[] bindings) {
      // Slots are passed in ToolbarTabsBase's parameter order, not slot order: the FrameLayout
      // from slot 7 comes second and the ViewPager from slot 8 last. The two ImageButtons in slots
      // 2 and 5 share a type, so swapping them binds the wrong button without error.
      super(component, root, 0, (ConstraintLayout)bindings[1], (FrameLayout)bindings[7], (ImageButton)bindings[2], (ImageView)bindings[3], (ImageButton)bindings[5], (LoadingPage)bindings[9], (TabLayout)bindings[6], (TextView)bindings[4], (ViewPager)bindings[8]);
      // Fully dirty at first; invalidateAll narrows it to 1 and the first executeBindings to 0.
      this.dirtyFlags = -1L;
      this.rootLayout = (LinearLayout)bindings[0];
      // Clears the root's tag before setRootTag stores this binding on it.
      this.rootLayout.setTag((Object)null);
      this.setRootTag(root);
      this.invalidateAll();
   }
}
