/*
 * Abstract binding that exposes ten views for three rows as public final fields. The first two
 * rows each have a button, icon, layout and text, and the third only a layout and text. The
 * constructor assigns each one once after setting up ViewDataBinding.
 */
package app.binding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

public abstract class ThreeRowBinding extends ViewDataBinding {
   public final ImageButton firstButton;
   public final ImageView firstIcon;
   public final LinearLayout firstRow;
   public final TextView firstText;
   public final ImageButton secondButton;
   public final ImageView secondIcon;
   public final LinearLayout secondRow;
   public final TextView secondText;
   public final LinearLayout thirdRow;
   public final TextView thirdText;

   /**
    * Parameters are grouped by type rather than by row, so a subclass must pass the views in this
    * exact order; views of the same type can be swapped without a compile error.
    */
   protected ThreeRowBinding(Object bindingComponent, View root, int localFieldCount, ImageButton firstButton, ImageButton secondButton, ImageView firstIcon, ImageView secondIcon, LinearLayout firstRow, LinearLayout secondRow, LinearLayout thirdRow, TextView firstText, TextView secondText, TextView thirdText) {
      super(bindingComponent, root, localFieldCount);
      this.firstButton = firstButton;
      this.secondButton = secondButton;
      this.firstIcon = firstIcon;
      this.secondIcon = secondIcon;
      this.firstRow = firstRow;
      this.secondRow = secondRow;
      this.thirdRow = thirdRow;
      this.firstText = firstText;
      this.secondText = secondText;
      this.thirdText = thirdText;
   }
}
