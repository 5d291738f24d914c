/*
 * Holds a toolbar panel's views as public final fields: left and right icons, left and right
 * panels, two text views and an included title binding. The constructor sets them once from the
 * values a subclass passes.
 */
package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

public abstract class ToolbarPanelBinding extends ViewDataBinding {

    public final ImageView leftIcon;
    public final ImageView rightIcon;
    public final RelativeLayout leftPanel;
    public final RelativeLayout rightPanel;
    public final TextView primaryText;
    public final TextView secondaryText;
    /**
     * A child binding for the included title layout, not a view.
     */
    public final ViewTitleBinding viewTitle;

    protected ToolbarPanelBinding(Object bindingComponent
            , View root
            , int localFieldCount
            , ImageView leftIcon
            , ImageView rightIcon
            , RelativeLayout leftPanel
            , RelativeLayout rightPanel
            , TextView primaryText
            , TextView secondaryText
            , ViewTitleBinding viewTitle
    ) {
        // The root and localFieldCount go to ViewDataBinding before any field is set.
        super(bindingComponent, root, localFieldCount);
        this.leftIcon = leftIcon;
        this.rightIcon = rightIcon;
        this.leftPanel = leftPanel;
        this.rightPanel = rightPanel;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
        this.viewTitle = viewTitle;
    }

}
