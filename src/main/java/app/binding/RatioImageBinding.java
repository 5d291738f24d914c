/*
 * Abstract binding that exposes a RatioImageView and a TextView label as public final fields, set
 * once by the constructor.
 */
package app.binding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.games.yikegames.widget.ratio.RatioImageView;

public abstract class RatioImageBinding extends ViewDataBinding {
   public final TextView label;
   public final RatioImageView ratioImage;

   /**
    * Takes ratioImage before label, the reverse of the field declarations, so subclasses must
    * follow this parameter order.
    */
   protected RatioImageBinding(Object bindingComponent, View root, int localFieldCount, RatioImageView ratioImage, TextView label) {
      super(bindingComponent, root, localFieldCount);
      this.ratioImage = ratioImage;
      this.label = label;
   }
}
