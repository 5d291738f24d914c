package app.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.google.android.material.imageview.ShapeableImageView;

/**
 * Abstract base for a card of three games, each a layout holding an image and a name. Parameters
 * are grouped by type, not by game: images, then layouts, then names.
 */
public abstract class CardListItemBaseBinding extends ViewDataBinding {

    public final ShapeableImageView img1;
    public final ShapeableImageView img2;
    public final ShapeableImageView img3;
    public final LinearLayout layout1;
    public final LinearLayout layout2;
    public final LinearLayout layout3;
    public final TextView cover1;
    public final TextView cover2;
    public final TextView cover3;

    protected CardListItemBaseBinding(Object bindingComponent
            , View root
            , int localFieldCount
            , ShapeableImageView img1
            , ShapeableImageView img2
            , ShapeableImageView img3
            , LinearLayout layout1
            , LinearLayout layout2
            , LinearLayout layout3
            , TextView cover1
            , TextView cover2
            , TextView cover3
    ) {
        super(bindingComponent, root, localFieldCount);
        this.img1 = img1;
        this.img2 = img2;
        this.img3 = img3;
        this.layout1 = layout1;
        this.layout2 = layout2;
        this.layout3 = layout3;
        this.cover1 = cover1;
        this.cover2 = cover2;
        this.cover3 = cover3;
    }

}
