package app.binding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.ViewDataBinding;

/**
 * Holds the root FrameLayout that the login dialog is added into.
 */
public abstract class ActivityLoginBindBinding extends ViewDataBinding {
   public final FrameLayout rootFrame;

   protected ActivityLoginBindBinding(Object bindingComponent, View root, int localFieldCount, FrameLayout rootFrame) {
      super(bindingComponent, root, localFieldCount);
      this.rootFrame = rootFrame;
   }
}
