/*
 * Holds a grid panel's views, a grid, an action button, a rounded image and a label, as public
 * final fields. The constructor sets them once from the values a subclass passes.
 */
package app.binding;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.makeramen.roundedimageview.RoundedImageView;

public abstract class GridPanelBinding extends ViewDataBinding {

    public final GridView gridView;
    public final ImageButton actionButton;
    public final RoundedImageView roundedImage;
    public final TextView label;

    /**
     * localFieldCount goes to ViewDataBinding, which uses it to size the slots it keeps for
     * observed fields.
     */
    protected GridPanelBinding(Object bindingComponent
            , View root
            , int localFieldCount
            , GridView gridView
            , ImageButton actionButton
            , RoundedImageView roundedImage
            , TextView label
    ) {
        super(bindingComponent, root, localFieldCount);
        this.gridView = gridView;
        this.actionButton = actionButton;
        this.roundedImage = roundedImage;
        this.label = label;
    }

}
