/*
 * Abstract binding that exposes a RecyclerView and a nested ViewTitleBinding, both assigned once
 * in the constructor.
 */
package app.binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

public abstract class RecyclerHolderBinding extends ViewDataBinding {
   public final RecyclerView recyclerView;
   /**
    * A child binding rather than a view; TitleListBinding registers it as contained and forwards
    * rebinds and invalidation to it.
    */
   public final ViewTitleBinding viewTitle;

   protected RecyclerHolderBinding(Object bindingComponent, View root, int localFieldCount, RecyclerView recyclerView, ViewTitleBinding viewTitle) {
      super(bindingComponent, root, localFieldCount);
      this.recyclerView = recyclerView;
      this.viewTitle = viewTitle;
   }
}
