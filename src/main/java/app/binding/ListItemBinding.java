/*
 * Abstract binding for a list row that exposes eight views as public final fields: two images, a
 * RelativeLayout, four TextViews and a divider View. The constructor assigns each one once, after
 * passing the shared arguments to ViewDataBinding.
 */
package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.google.android.material.imageview.ShapeableImageView;

public abstract class ListItemBinding extends ViewDataBinding {
   public final ShapeableImageView shapeImage;
   public final ImageView icon;
   public final RelativeLayout rootRelative;
   public final TextView subtitleText;
   public final TextView titleText;
   public final TextView descText;
   public final TextView timeText;
   public final View divider;

   /**
    * Views are taken by position, so a subclass must pass the four TextViews in exactly this order
    * or each field gets the wrong text view with no error.
    */
   protected ListItemBinding(Object bindingComponent, View root, int localFieldCount, ShapeableImageView shapeImage, ImageView icon, RelativeLayout rootRelative, TextView subtitleText, TextView titleText, TextView descText, TextView timeText, View divider) {
      super(bindingComponent, root, localFieldCount);
      this.shapeImage = shapeImage;
      this.icon = icon;
      this.rootRelative = rootRelative;
      this.subtitleText = subtitleText;
      this.titleText = titleText;
      this.descText = descText;
      this.timeText = timeText;
      this.divider = divider;
   }
}
