/*
 * Abstract binding that exposes a LinearLayout and two rounded image views as public final fields,
 * set once by the constructor.
 */
package app.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.ViewDataBinding;

import com.syvonix.lib.applet.externallib.makeramen.roundedimageview.RoundedImageView;

public abstract class RoundedAvatarBinding extends ViewDataBinding {
   public final RoundedImageView avatarImage;
   /**
    * Two classes share the simple name RoundedImageView; the import already claims it for
    * avatarImage, so this field must use the fully qualified name.
    */
   public final com.makeramen.roundedimageview.RoundedImageView cornerImage;
   public final LinearLayout rootLayout;

   protected RoundedAvatarBinding(Object bindingComponent, View root, int localFieldCount, LinearLayout rootLayout, RoundedImageView avatarImage, com.makeramen.roundedimageview.RoundedImageView cornerImage) {
      super(bindingComponent, root, localFieldCount);
      this.rootLayout = rootLayout;
      this.avatarImage = avatarImage;
      this.cornerImage = cornerImage;
   }
}
