/*
 * Holds a profile statistics layout's views as public final fields: three icons, three avatar
 * images, three card containers and fifteen numbered text views. The constructor sets all 24
 * fields once from the values a subclass passes. It hands the root and localFieldCount to
 * ViewDataBinding.
 */
package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.imageview.ShapeableImageView;

public abstract class ProfileStatsBinding extends ViewDataBinding {

    /**
     * Icons, avatars and cards come in three groups each, named One to Three.
     */
    public final ImageView iconOne;
    public final ImageView iconTwo;
    public final ImageView iconThree;
    public final ShapeableImageView avatarOne;
    public final ShapeableImageView avatarTwo;
    public final ShapeableImageView avatarThree;
    public final ConstraintLayout cardOne;
    public final ConstraintLayout cardTwo;
    public final ConstraintLayout cardThree;
    /**
     * The fifteen text views are named by number only; their order follows the constructor's
     * parameters.
     */
    public final TextView label1;
    public final TextView label2;
    public final TextView label3;
    public final TextView label4;
    public final TextView label5;
    public final TextView label6;
    public final TextView label7;
    public final TextView label8;
    public final TextView label9;
    public final TextView label10;
    public final TextView label11;
    public final TextView label12;
    public final TextView label13;
    public final TextView label14;
    public final TextView label15;

    /**
     * No argument is checked for null; each field holds exactly what the subclass passed in.
     * localFieldCount sizes ViewDataBinding's observed-field slots.
     */
    protected ProfileStatsBinding(Object bindingComponent
            , View root
            , int localFieldCount
            , ImageView iconOne
            , ImageView iconTwo
            , ImageView iconThree
            , ShapeableImageView avatarOne
            , ShapeableImageView avatarTwo
            , ShapeableImageView avatarThree
            , ConstraintLayout cardOne
            , ConstraintLayout cardTwo
            , ConstraintLayout cardThree
            , TextView label1
            , TextView label2
            , TextView label3
            , TextView label4
            , TextView label5
            , TextView label6
            , TextView label7
            , TextView label8
            , TextView label9
            , TextView label10
            , TextView label11
            , TextView label12
            , TextView label13
            , TextView label14
            , TextView label15
    ) {
        // The base class is built first; after that, each final field is assigned once and cannot
        // be replaced.
        super(bindingComponent, root, localFieldCount);
        this.iconOne = iconOne;
        this.iconTwo = iconTwo;
        this.iconThree = iconThree;
        this.avatarOne = avatarOne;
        this.avatarTwo = avatarTwo;
        this.avatarThree = avatarThree;
        this.cardOne = cardOne;
        this.cardTwo = cardTwo;
        this.cardThree = cardThree;
        this.label1 = label1;
        this.label2 = label2;
        this.label3 = label3;
        this.label4 = label4;
        this.label5 = label5;
        this.label6 = label6;
        this.label7 = label7;
        this.label8 = label8;
        this.label9 = label9;
        this.label10 = label10;
        this.label11 = label11;
        this.label12 = label12;
        this.label13 = label13;
        this.label14 = label14;
        this.label15 = label15;
    }

}
