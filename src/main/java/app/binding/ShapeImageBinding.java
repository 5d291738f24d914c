/*
 * Holds a single shapeable image view as a public final field, set once by the constructor from
 * the value a subclass passes.
 */
package app.binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.google.android.material.imageview.ShapeableImageView;

public abstract class ShapeImageBinding extends ViewDataBinding {

    public final ShapeableImageView shapeImage;

    protected ShapeImageBinding(Object bindingComponent
            , View root
            , int localFieldCount
            , ShapeableImageView shapeImage
    ) {
        super(bindingComponent, root, localFieldCount);
        this.shapeImage = shapeImage;
    }

}
