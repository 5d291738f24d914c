package app.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

import com.games.yikegames.widget.load.LoadingPage;
import com.google.android.material.tabs.TabLayout;

/**
 * Holds the title bar, tabs, pager, refresh slot and loading page of a tabbed list page. All
 * fields are set once in the constructor.
 */
public abstract class ToolbarTabsBase extends ViewDataBinding {
   public final ConstraintLayout parent;
   public final FrameLayout flRefresh;
   public final ImageButton ivBack;
   public final ImageView ivTitleIcon;
   public final ImageButton ivChangeItem;
   public final LoadingPage pbBar;
   public final TabLayout tabCateListTitle;
   public final TextView tvTitle;
   public final ViewPager viewPager;

   /**
    * The two ImageButtons share a type: ivBack comes before ivChangeItem.
    */
   protected ToolbarTabsBase(Object bindingComponent, View root, int localFieldCount, ConstraintLayout parent, FrameLayout flRefresh, ImageButton ivBack, ImageView ivTitleIcon, ImageButton ivChangeItem, LoadingPage pbBar, TabLayout tabCateListTitle, TextView tvTitle, ViewPager viewPager) {
      super(bindingComponent, root, localFieldCount);
      this.parent = parent;
      this.flRefresh = flRefresh;
      this.ivBack = ivBack;
      this.ivTitleIcon = ivTitleIcon;
      this.ivChangeItem = ivChangeItem;
      this.pbBar = pbBar;
      this.tabCateListTitle = tabCateListTitle;
      this.tvTitle = tvTitle;
      this.viewPager = viewPager;
   }
}
