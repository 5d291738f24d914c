/*
 * Abstract binding that exposes twenty views of a content screen as public final fields: frames,
 * buttons, images, a scroll view, a progress bar, two lists and six text views. The constructor
 * passes the shared arguments to ViewDataBinding and then assigns each view once;
 * HomeContentBinding supplies them from its binding slots.
 */
package app.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.games.yikegames.widget.RoundedCornerProgressBar;
import com.games.yikegames.widget.ratio.RatioFrameLayout;
import com.google.android.material.imageview.ShapeableImageView;

public abstract class ContentLayoutBinding extends ViewDataBinding {
   public final RatioFrameLayout ratioFrame;
   public final ConstraintLayout contentLayout;
   public final FrameLayout leftFrame;
   public final FrameLayout rightFrame;
   public final ImageButton backButton;
   public final ImageButton shareButton;
   public final ShapeableImageView avatarImage;
   public final ImageView coverImage;
   public final ShapeableImageView iconImage;
   public final LinearLayout infoLayout;
   public final NestedScrollView scrollView;
   public final RoundedCornerProgressBar progressBar;
   public final RecyclerView topList;
   public final RecyclerView bottomList;
   public final TextView subtitleText;
   public final TextView countText;
   public final TextView ratingText;
   public final TextView titleText;
   public final TextView statusText;
   public final TextView tagText;

   /**
    * Views are taken by position, so a subclass must pass them in exactly this order; swapping two
    * of the same type, such as the TextViews or the two RecyclerViews, compiles but binds the
    * wrong view to each field.
    */
   protected ContentLayoutBinding(Object bindingComponent, View root, int localFieldCount, RatioFrameLayout ratioFrame, ConstraintLayout contentLayout, FrameLayout leftFrame, FrameLayout rightFrame, ImageButton backButton, ImageButton shareButton, ShapeableImageView avatarImage, ImageView coverImage, ShapeableImageView iconImage, LinearLayout infoLayout, NestedScrollView scrollView, RoundedCornerProgressBar progressBar, RecyclerView topList, RecyclerView bottomList, TextView subtitleText, TextView countText, TextView ratingText, TextView titleText, TextView statusText, TextView tagText) {
      // super runs first as Java requires; the fields are final, so these are their only
      // assignments.
      super(bindingComponent, root, localFieldCount);
      this.ratioFrame = ratioFrame;
      this.contentLayout = contentLayout;
      this.leftFrame = leftFrame;
      this.rightFrame = rightFrame;
      this.backButton = backButton;
      this.shareButton = shareButton;
      this.avatarImage = avatarImage;
      this.coverImage = coverImage;
      this.iconImage = iconImage;
      this.infoLayout = infoLayout;
      this.scrollView = scrollView;
      this.progressBar = progressBar;
      this.topList = topList;
      this.bottomList = bottomList;
      this.subtitleText = subtitleText;
      this.countText = countText;
      this.ratingText = ratingText;
      this.titleText = titleText;
      this.statusText = statusText;
      this.tagText = tagText;
   }
}
