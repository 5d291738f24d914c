/*
 * Holds a refreshable list screen's views as public final fields: a container, a loading page, an
 * auto-loading recycler view and a refresh layout. The constructor sets them once from the values
 * a subclass passes.
 */
package app.binding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.ViewDataBinding;

import com.games.yikegames.widget.AutoLoadRecyclerView;
import com.games.yikegames.widget.load.LoadingPage;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

public abstract class RefreshListBinding extends ViewDataBinding {

    public final FrameLayout container;
    public final LoadingPage loadingPage;
    public final AutoLoadRecyclerView recyclerView;
    public final SmartRefreshLayout refreshLayout;

    protected RefreshListBinding(Object bindingComponent
            , View root
            , int localFieldCount
            , FrameLayout container
            , LoadingPage loadingPage
            , AutoLoadRecyclerView recyclerView
            , SmartRefreshLayout refreshLayout
    ) {
        // The root and localFieldCount go to ViewDataBinding before the fields are set.
        super(bindingComponent, root, localFieldCount);
        this.container = container;
        this.loadingPage = loadingPage;
        this.recyclerView = recyclerView;
        this.refreshLayout = refreshLayout;
    }

}
