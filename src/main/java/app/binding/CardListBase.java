package app.binding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.ViewDataBinding;

import com.games.yikegames.widget.AutoLoadRecyclerView;

/**
 * Holds the list frame and the game list of a home list card.
 */
public abstract class CardListBase extends ViewDataBinding {
   public final FrameLayout flList;
   public final AutoLoadRecyclerView rvGames;

   protected CardListBase(Object bindingComponent, View root, int localFieldCount, FrameLayout flList, AutoLoadRecyclerView rvGames) {
      super(bindingComponent, root, localFieldCount);
      this.flList = flList;
      this.rvGames = rvGames;
   }
}
