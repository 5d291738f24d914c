/*
 * Holds a single text view as a public final field, set once by the constructor from the value a
 * subclass passes.
 */
package app.binding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

public abstract class SingleTextBinding extends ViewDataBinding {

    public final TextView label;

    protected SingleTextBinding(Object bindingComponent
            , View root
            , int localFieldCount
            , TextView label
    ) {
        super(bindingComponent, root, localFieldCount);
        this.label = label;
    }

}
