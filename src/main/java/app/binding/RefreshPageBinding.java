/*
 * Abstract binding that exposes a loading page, an auto-loading RecyclerView and a refresh layout
 * as public final fields, each assigned once by the constructor after ViewDataBinding is set up.
 */
package app.binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.games.yikegames.widget.AutoLoadRecyclerView;
import com.games.yikegames.widget.load.LoadingPage;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

public abstract class RefreshPageBinding extends ViewDataBinding {
   public final LoadingPage loadingPage;
   public final AutoLoadRecyclerView recyclerView;
   public final SmartRefreshLayout refreshLayout;

   /**
    * Parameter order is loading page, list, refresh layout; LoadingListBinding supplies slots 3,
    * 2, 1 to match it.
    */
   protected RefreshPageBinding(Object bindingComponent, View root, int localFieldCount, LoadingPage loadingPage, AutoLoadRecyclerView recyclerView, SmartRefreshLayout refreshLayout) {
      super(bindingComponent, root, localFieldCount);
      this.loadingPage = loadingPage;
      this.recyclerView = recyclerView;
      this.refreshLayout = refreshLayout;
   }
}
