/*
 * Binds a RelativeLayout root holding a LinearLayout and two rounded image views of different
 * classes, all found by id and passed to RoundedAvatarBinding. mapBindings fills four slots, with
 * the root at 0. The private constructor casts each slot to its exact class, clears the root's
 * tag, records the binding on the root and marks it dirty. No data is bound, so executeBindings
 * only clears the flag.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.syvonix.lib.applet.externallib.makeramen.roundedimageview.RoundedImageView;

public class RoundedAvatarItemBinding extends RoundedAvatarBinding {
   private static final ViewDataBinding.IncludedLayouts sIncludes = null;
   /**
    * Three ids map to slots 1 to 3, and slot 0 is the root, hence the four slots below.
    */
   private static final SparseIntArray sViewsWithIds = new SparseIntArray();
   private long dirtyFlags;
   private final RelativeLayout rootRelative;

   static {
      sViewsWithIds.put(2131363527, 1);
      sViewsWithIds.put(2131363528, 2);
      sViewsWithIds.put(2131362689, 3);
   }

   public RoundedAvatarItemBinding(DataBindingComponent component, View root) {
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
      // With no observed fields (count 0), this always declines the change.
      return false;
   }

   private RoundedAvatarItemBinding(DataBindingComponent component, View root, Object[] bindings) {
      // The layout goes in from slot 3 ahead of the images in slots 1 and 2; slot 2 is cast to the
      // fully qualified RoundedImageView, so swapping slots 1 and 2 throws ClassCastException.
      super(component, root, 0, (LinearLayout)bindings[3], (RoundedImageView)bindings[1], (com.makeramen.roundedimageview.RoundedImageView)bindings[2]);
      // Starts fully dirty; invalidateAll sets 1 and the first rebind 0.
      this.dirtyFlags = -1L;
      this.rootRelative = (RelativeLayout)bindings[0];
      // Clears the root's tag before setRootTag stores this binding on it.
      this.rootRelative.setTag((Object)null);
      this.setRootTag(root);
      this.invalidateAll();
   }
}
