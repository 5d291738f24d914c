/*
 * Binds a ConstraintLayout root with one ImageView that is found by id and handed to
 * ImageCardBase. mapBindings fills two slots, the root at 0 and the image at 1. The private
 * constructor clears the root's tag, records the binding on the root and marks it dirty, and
 * executeBindings only clears the dirty flag since nothing is bound from data.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public class ImageCardBinding extends ImageCardBase {
   private static final ViewDataBinding.IncludedLayouts sIncludes = null;
   private static final SparseIntArray sViewsWithIds = new SparseIntArray();
   private final ConstraintLayout constraintRoot;
   private long dirtyFlags;

   static {
      // Single entry: the image's id maps to slot 1; the root takes slot 0, giving the slot count
      // of 2 used below.
      sViewsWithIds.put(2131362597, 1);
   }

   public ImageCardBinding(DataBindingComponent component, View root) {
      this(component, root, mapBindings(component, root, 2, sIncludes, sViewsWithIds));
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
      // With localFieldCount 0 nothing is observed, so changes never mark this binding dirty.
      return false;
   }

   private ImageCardBinding(DataBindingComponent component, View root, Object[] bindings) {
      // The cast to ImageView fails with ClassCastException if the view under that id has another
      // type.
      super(component, root, 0, (ImageView)bindings[1]);
      // Fully dirty at first; invalidateAll narrows it to 1 and the first rebind to 0.
      this.dirtyFlags = -1L;
      this.constraintRoot = (ConstraintLayout)bindings[0];
      this.constraintRoot.setTag((Object)null);
      this.setRootTag(root);
      this.invalidateAll();
   }
}
