package app.binding;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.games.yikegames.widget.ratio.RatioFrameLayout;
import com.google.android.material.imageview.ShapeableImageView;

/**
 * Abstract base for a horizontal game card: the ratio frame holding the cover, the cover and
 * logo images, the label block, the root and three texts. Fields are set once, in parameter order.
 */
public abstract class HomeGamesItemBinding extends ViewDataBinding {

    public final RatioFrameLayout container;
    public final ShapeableImageView iv1;
    public final ShapeableImageView ivIcon;
    public final ConstraintLayout labelLayout;
    public final RelativeLayout rootLayout;
    public final TextView tvLabel;
    public final TextView tvName;
    public final TextView tvScore;

    protected HomeGamesItemBinding(Object bindingComponent
            , View root
            , int localFieldCount
            , RatioFrameLayout container
            , ShapeableImageView iv1
            , ShapeableImageView ivIcon
            , ConstraintLayout labelLayout
            , RelativeLayout rootLayout
            , TextView tvLabel
            , TextView tvName
            , TextView tvScore
    ) {
        super(bindingComponent, root, localFieldCount);
        this.container = container;
        this.iv1 = iv1;
        this.ivIcon = ivIcon;
        this.labelLayout = labelLayout;
        this.rootLayout = rootLayout;
        this.tvLabel = tvLabel;
        this.tvName = tvName;
        this.tvScore = tvScore;
    }

}
