/*
 * Data binding for the settings page, a LinearLayout of rows with the title included at the top.
 * The public constructor maps the tree into 19 slots, and the private constructor passes them to
 * the superclass as typed views. The only state is dirtyFlags, read and written under
 * synchronized(this). Flags go to 2 on invalidateAll and gain bit 0 when the title reports fieldId
 * 0. For example, 2 becomes 3 and then returns to 0 in executeBindings.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.games.yikegames.R;
import com.suke.widget.SwitchButton;
import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Binds the settings rows under a LinearLayout root with the included title. The ninth row is
 * the version row, whose id is cl_set_version. No variables.
 */
public class ActivitySettingBinding extends SettingsListBinding {
   private static final ViewDataBinding.IncludedLayouts sIncludes;
   private static final SparseIntArray sViewsWithIds;
   private long dirtyFlags;
   private final LinearLayout rootView;

   static {
      // The root at slot 0 includes view_title, whose binding goes into slot 1.
      sIncludes = new ViewDataBinding.IncludedLayouts(19);
      sIncludes.setIncludes(0, new String[]{"view_title"}, new int[]{1}, new int[]{R.layout.view_title});
      sViewsWithIds = new SparseIntArray();
      // Slots 3 to 11 are the nine ConstraintLayout rows, with the version row last. Slots 14 to
      // 18 are the five labels.
      sViewsWithIds.put(R.id.avatar, 2);
      sViewsWithIds.put(R.id.row_one, 3);
      sViewsWithIds.put(R.id.row_two, 4);
      sViewsWithIds.put(R.id.row_three, 5);
      sViewsWithIds.put(R.id.row_four, 6);
      sViewsWithIds.put(R.id.row_five, 7);
      sViewsWithIds.put(R.id.row_six, 8);
      sViewsWithIds.put(R.id.row_seven, 9);
      sViewsWithIds.put(R.id.row_eight, 10);
      sViewsWithIds.put(R.id.cl_set_version, 11);
      sViewsWithIds.put(R.id.arrow_icon, 12);
      sViewsWithIds.put(R.id.switch_button, 13);
      sViewsWithIds.put(R.id.label_one, 14);
      sViewsWithIds.put(R.id.label_two, 15);
      sViewsWithIds.put(R.id.label_three, 16);
      sViewsWithIds.put(R.id.label_four, 17);
      sViewsWithIds.put(R.id.label_five, 18);
   }

   public ActivitySettingBinding(DataBindingComponent component, View root) {
      // The count 19 is slot 0 for the root, slot 1 for the title and 17 ids at 2 to 18. It must
      // cover the highest slot number used in the static block.
      this(component, root, mapBindings(component, root, 19, sIncludes, sViewsWithIds));
   }

   /**
    * The title is the only observed object, so this is the only place besides invalidateAll that
    * marks the flags dirty.
    */
   private boolean onChangeViewTitle(ViewTitleBinding viewTitle, int fieldId) {
      if(fieldId == 0) {
         synchronized(this) {
            this.dirtyFlags |= 1L;
            return true;
         }
      } else {
         return false;
      }
   }

   @Override
   protected void executeBindings() {
      synchronized(this) {
         this.dirtyFlags = 0L;
      }
      // The flags are cleared before the title rebinds, so a change that arrives during the rebind
      // sets a fresh bit and is not lost.
      executeBindingsOn(this.viewTitle);
   }

   @Override
   public boolean hasPendingBindings() {
      synchronized(this) {
         if(this.dirtyFlags != 0L) {
            return true;
         }
      }
      // The outer flags are checked first under the lock, then the title is asked outside it.
      return this.viewTitle.hasPendingBindings();
   }

   @Override
   public void invalidateAll() {
      synchronized(this) {
         // Bit 1 marks a full invalidate, while bit 0 is kept for changes in the included
         // binding.
         this.dirtyFlags = 2L;
      }
      // The included title is invalidated as well, so its own views are refreshed along with this
      // binding.
      this.viewTitle.invalidateAll();
      this.requestRebind();
   }

   @Override
   public boolean setVariable(int variableId, Object variable) {
      // This layout declares no variables, so no id is accepted.
      return false;
   }

   @Override
   protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
      // Any local field id other than 0 is unknown here and is reported as not handled.
      switch(localFieldId) {
      case 0:
         return this.onChangeViewTitle((ViewTitleBinding)object, fieldId);
      default:
         return false;
      }
   }

   private ActivitySettingBinding(DataBindingComponent component, View root, Object[] bindings) {
      // Each cast must match the view type at its slot, such as the CircleImageView at 2 and the
      // SwitchButton at 13. A mismatch with the layout fails here with a ClassCastException.
      super(component, root, 1, (CircleImageView)bindings[2], (ConstraintLayout)bindings[3], (ConstraintLayout)bindings[4], (ConstraintLayout)bindings[5], (ConstraintLayout)bindings[6], (ConstraintLayout)bindings[7], (ConstraintLayout)bindings[8], (ConstraintLayout)bindings[9], (ConstraintLayout)bindings[10], (ConstraintLayout)bindings[11], (ImageView)bindings[12], (SwitchButton)bindings[13], (TextView)bindings[14], (TextView)bindings[15], (TextView)bindings[16], (TextView)bindings[17], (TextView)bindings[18], (ViewTitleBinding)bindings[1]);
      // Starting at minus one keeps every bit set until invalidateAll narrows the flags to 2.
      this.dirtyFlags = -1L;
      this.rootView = (LinearLayout)bindings[0];
      this.rootView.setTag((Object)null);
      this.setContainedBinding(this.viewTitle);
      this.setRootTag(root);
      // The first rebind is requested only after the title is registered as contained and the root
      // is tagged.
      this.invalidateAll();
   }
}
