/*
 * Holds a settings screen's views as public final fields: an avatar, nine row containers, an arrow
 * icon, a switch, five labels and an included title binding. The constructor sets all eighteen
 * fields once from the values a subclass passes. It hands the root and localFieldCount to
 * ViewDataBinding.
 */
package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.suke.widget.SwitchButton;

import de.hdodenhof.circleimageview.CircleImageView;

public abstract class SettingsListBinding extends ViewDataBinding {

    public final CircleImageView avatar;
    /**
     * The nine row containers are named One to Nine in the order of the constructor's parameters.
     */
    public final ConstraintLayout rowOne;
    public final ConstraintLayout rowTwo;
    public final ConstraintLayout rowThree;
    public final ConstraintLayout rowFour;
    public final ConstraintLayout rowFive;
    public final ConstraintLayout rowSix;
    public final ConstraintLayout rowSeven;
    public final ConstraintLayout rowEight;
    public final ConstraintLayout rowNine;
    public final ImageView arrowIcon;
    public final SwitchButton switchButton;
    /**
     * Five labels, set in the same order as their parameters.
     */
    public final TextView labelOne;
    public final TextView labelTwo;
    public final TextView labelThree;
    public final TextView labelFour;
    public final TextView labelFive;
    /**
     * A child binding for the included title layout rather than a view; the title's views are
     * reached through it.
     */
    public final ViewTitleBinding viewTitle;

    /**
     * Nothing is checked for null; each field holds the value the subclass passed. localFieldCount
     * sizes the base class's observed-field slots.
     */
    protected SettingsListBinding(Object bindingComponent
            , View root
            , int localFieldCount
            , CircleImageView avatar
            , ConstraintLayout rowOne
            , ConstraintLayout rowTwo
            , ConstraintLayout rowThree
            , ConstraintLayout rowFour
            , ConstraintLayout rowFive
            , ConstraintLayout rowSix
            , ConstraintLayout rowSeven
            , ConstraintLayout rowEight
            , ConstraintLayout rowNine
            , ImageView arrowIcon
            , SwitchButton switchButton
            , TextView labelOne
            , TextView labelTwo
            , TextView labelThree
            , TextView labelFour
            , TextView labelFive
            , ViewTitleBinding viewTitle
    ) {
        // The base class must be built before any field is assigned.
        super(bindingComponent, root, localFieldCount);
        this.avatar = avatar;
        this.rowOne = rowOne;
        this.rowTwo = rowTwo;
        this.rowThree = rowThree;
        this.rowFour = rowFour;
        this.rowFive = rowFive;
        this.rowSix = rowSix;
        this.rowSeven = rowSeven;
        this.rowEight = rowEight;
        this.rowNine = rowNine;
        this.arrowIcon = arrowIcon;
        this.switchButton = switchButton;
        this.labelOne = labelOne;
        this.labelTwo = labelTwo;
        this.labelThree = labelThree;
        this.labelFour = labelFour;
        this.labelFive = labelFive;
        this.viewTitle = viewTitle;
    }

}
