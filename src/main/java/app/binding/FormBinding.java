/*
 * Holds a form layout's views as public final fields: two text inputs, an icon, a container, two
 * text views and an included title binding. The constructor sets each field once from the values a
 * subclass passes. The root view and localFieldCount go to ViewDataBinding.
 */
package app.binding;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

public abstract class FormBinding extends ViewDataBinding {

    public final EditText firstInput;
    public final EditText secondInput;
    public final ImageView icon;
    public final LinearLayout container;
    public final TextView hintText;
    public final TextView errorText;
    /**
     * A child binding for the included title layout, not a view; the title's own views are reached
     * through it.
     */
    public final ViewTitleBinding viewTitle;

    protected FormBinding(Object bindingComponent
            , View root
            , int localFieldCount
            , EditText firstInput
            , EditText secondInput
            , ImageView icon
            , LinearLayout container
            , TextView hintText
            , TextView errorText
            , ViewTitleBinding viewTitle
    ) {
        super(bindingComponent, root, localFieldCount);
        this.firstInput = firstInput;
        this.secondInput = secondInput;
        this.icon = icon;
        this.container = container;
        this.hintText = hintText;
        this.errorText = errorText;
        this.viewTitle = viewTitle;
    }

}
