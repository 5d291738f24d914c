package app.binding;

import android.view.View;
import android.widget.ImageView;

import androidx.databinding.ViewDataBinding;

/**
 * Holds the single image of a media viewer page.
 */
public abstract class ImageCardBase extends ViewDataBinding {
   public final ImageView ivImage;

   protected ImageCardBase(Object bindingComponent, View root, int localFieldCount, ImageView ivImage) {
      super(bindingComponent, root, localFieldCount);
      this.ivImage = ivImage;
   }
}
