package app.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

/**
 * Holds the four views of the splash card: the ad container, the logo, the bottom bar and the app
 * name.
 */
public abstract class ItemCardBase extends ViewDataBinding {
   public final FrameLayout flContainer;
   public final ImageView ivLogo;
   public final LinearLayout llBottom;
   public final TextView tvName;

   protected ItemCardBase(Object bindingComponent, View root, int localFieldCount, FrameLayout flContainer, ImageView ivLogo, LinearLayout llBottom, TextView tvName) {
      super(bindingComponent, root, localFieldCount);
      this.flContainer = flContainer;
      this.ivLogo = ivLogo;
      this.llBottom = llBottom;
      this.tvName = tvName;
   }
}
