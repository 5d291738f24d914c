package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Abstract base for the avatar page: the avatar, a save icon, the pick text and the included
 * title binding. All fields are public final and set once in the constructor.
 */
public abstract class AvatarHeaderBaseBinding extends ViewDataBinding {

    public final CircleImageView civAvatarImg;
    public final ImageView btnSave;
    public final TextView tvSelectAvatar;
    /**
     * The binding of the included title layout, not a view.
     */
    public final ViewTitleBinding viewTitle;

    protected AvatarHeaderBaseBinding(Object bindingComponent
            , View root
            , int localFieldCount
            , CircleImageView civAvatarImg
            , ImageView btnSave
            , TextView tvSelectAvatar
            , ViewTitleBinding viewTitle
    ) {
        super(bindingComponent, root, localFieldCount);
        this.civAvatarImg = civAvatarImg;
        this.btnSave = btnSave;
        this.tvSelectAvatar = tvSelectAvatar;
        this.viewTitle = viewTitle;
    }

}
