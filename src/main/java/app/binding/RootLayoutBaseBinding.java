package app.binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

/**
 * Base for a layout whose only view is its root. It has no view fields and forwards its arguments
 * to ViewDataBinding.
 */
public abstract class RootLayoutBaseBinding extends ViewDataBinding {
   protected RootLayoutBaseBinding(Object bindingComponent, View root, int localFieldCount) {
      super(bindingComponent, root, localFieldCount);
   }
}
