/*
 * Binds a FrameLayout root around a refresh layout, an auto-loading list and a loading page, all
 * found by id and passed to RefreshPageBinding. mapBindings fills four slots, with the root at 0.
 * The private constructor casts the rest, clears the root's tag, records the binding on the root
 * and marks it dirty. No data is bound, so executeBindings only clears the dirty flag.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.games.yikegames.widget.AutoLoadRecyclerView;
import com.games.yikegames.widget.load.LoadingPage;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

public class LoadingListBinding extends RefreshPageBinding {
   private static final ViewDataBinding.IncludedLayouts sIncludes = null;
   /**
    * Three ids map to slots 1 to 3; with the root at 0 that gives the four slots requested below.
    */
   private static final SparseIntArray sViewsWithIds = new SparseIntArray();
   private long dirtyFlags;
   private final FrameLayout rootFrame;

   static {
      sViewsWithIds.put(2131363311, 1);
      sViewsWithIds.put(2131363198, 2);
      sViewsWithIds.put(2131363066, 3);
   }

   public LoadingListBinding(DataBindingComponent component, View root) {
      this(component, root, mapBindings(component, root, 4, sIncludes, sViewsWithIds));
   }

   @Override
   protected void executeBindings() {
      synchronized(this) {
         this.dirtyFlags = 0L;
      }
   }

   @Override
   public boolean hasPendingBindings() {
      // The flag is read under the same lock used to write it.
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
      // localFieldCount is 0, so nothing is observed and no change can dirty this binding.
      return false;
   }

   private LoadingListBinding(DataBindingComponent component, View root, Object[] bindings) {
      // Slots go in reverse, 3, 2, 1, to match RefreshPageBinding's order of loading page, list,
      // refresh layout; a mixed-up index throws ClassCastException because all three types differ.
      super(component, root, 0, (LoadingPage)bindings[3], (AutoLoadRecyclerView)bindings[2], (SmartRefreshLayout)bindings[1]);
      // Fully dirty at creation; invalidateAll leaves 1 and the first rebind 0.
      this.dirtyFlags = -1L;
      this.rootFrame = (FrameLayout)bindings[0];
      this.rootFrame.setTag((Object)null);
      this.setRootTag(root);
      this.invalidateAll();
   }
}
