/*
 * Binds a card layout through five binding slots filled by mapBindings: the CardView root in slot
 * 0, a LinearLayout in slot 1, an optional included item in slot 2, and two views found by id in
 * slots 3 and 4, which go up to CardListBase. The public constructor builds the slot array, and
 * the private one casts each slot, clears tags, records the binding on the root and marks it
 * dirty. With no variables or observed fields, a rebind only resets the dirty flags.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.games.yikegames.widget.AutoLoadRecyclerView;

public class CardListBinding extends CardListBase {
   private static final ViewDataBinding.IncludedLayouts sIncludes = null;
   /**
    * Maps a view id to its slot in the bindings array; only slots 3 and 4 are found by id here, so
    * the slot count of 5 passed below must reach index 4.
    */
   private static final SparseIntArray sViewsWithIds = new SparseIntArray();
   private final CardView cardView;
   private long dirtyFlags;
   private final IncludeItemBinding includedItem;
   private final LinearLayout linearLayout;

   static {
      sViewsWithIds.put(2131363212, 3);
      sViewsWithIds.put(2131362408, 4);
   }

   public CardListBinding(DataBindingComponent component, View root) {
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
      // localFieldCount is 0, so no observable is ever registered and there is nothing to react to
      // here.
      return false;
   }

   private CardListBinding(DataBindingComponent component, View root, Object[] bindings) {
      // Slot 4 goes in before slot 3 because CardListBase takes the FrameLayout ahead of the
      // AutoLoadRecyclerView; a cast to the wrong type here fails with ClassCastException at
      // construction.
      super(component, root, 0, (FrameLayout)bindings[4], (AutoLoadRecyclerView)bindings[3]);
      // -1 sets every bit; invalidateAll below narrows it to 1, and the first executeBindings
      // drops it to 0, so hasPendingBindings answers true until that first rebind.
      this.dirtyFlags = -1L;
      this.cardView = (CardView)bindings[0];
      this.cardView.setTag((Object)null);
      this.linearLayout = (LinearLayout)bindings[1];
      this.linearLayout.setTag((Object)null);
      IncludeItemBinding item;
      // Slot 2 can be empty; then includedItem stays null instead of bind being called with null.
      if(bindings[2] != null) {
         item = IncludeItemBinding.bind((View)bindings[2]);
      } else {
         item = null;
      }

      this.includedItem = item;
      // Stores this binding on the root view so it can later be found from that view.
      this.setRootTag(root);
      this.invalidateAll();
   }
}
