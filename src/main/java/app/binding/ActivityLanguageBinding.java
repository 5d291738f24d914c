/*
 * Data binding for the language page, whose layout has no expressions of its own. The public
 * constructor maps the inflated tree into an 8-slot array: slot 0 is the root, slot 1 the included
 * title binding and slots 2 to 7 the id views. The private constructor hands those slots to the
 * superclass. The dirtyFlags field is guarded by synchronized(this), set by invalidateAll and by
 * title changes, and cleared by executeBindings.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.games.yikegames.R;

/**
 * Binds the two language rows, each a panel with a name and a check icon, under a LinearLayout
 * root with the included title. No variables.
 */
public class ActivityLanguageBinding extends ToolbarPanelBinding {
   private static final ViewDataBinding.IncludedLayouts sIncludes;
   private static final SparseIntArray sViewsWithIds;
   private long dirtyFlags;
   private final LinearLayout rootView;

   static {
      // The root at slot 0 includes view_title, whose binding goes into slot 1.
      sIncludes = new ViewDataBinding.IncludedLayouts(8);
      sIncludes.setIncludes(0, new String[]{"view_title"}, new int[]{1}, new int[]{R.layout.view_title});
      sViewsWithIds = new SparseIntArray();
      sViewsWithIds.put(R.id.left_icon, 2);
      sViewsWithIds.put(R.id.right_icon, 3);
      sViewsWithIds.put(R.id.left_panel, 4);
      sViewsWithIds.put(R.id.right_panel, 5);
      sViewsWithIds.put(R.id.primary_text, 6);
      sViewsWithIds.put(R.id.secondary_text, 7);
   }

   public ActivityLanguageBinding(DataBindingComponent component, View root) {
      // The count 8 is the root, the title and six ids; adding an id needs a new slot number and a
      // larger count here.
      this(component, root, mapBindings(component, root, 8, sIncludes, sViewsWithIds));
   }

   /**
    * Only fieldId 0 marks bit 0 and reports the change as handled; any other id returns false and
    * leaves the flags unchanged.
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
      // Rebinding just forwards to the title, so any set bit leads to the same work.
      executeBindingsOn(this.viewTitle);
   }

   @Override
   public boolean hasPendingBindings() {
      synchronized(this) {
         if(this.dirtyFlags != 0L) {
            return true;
         }
      }
      // A clean outer flag is not enough, because work still pending in the included title also
      // counts.
      return this.viewTitle.hasPendingBindings();
   }

   @Override
   public void invalidateAll() {
      synchronized(this) {
         // Bit 1 marks a full invalidate, while bit 0 is kept for changes in the included
         // binding.
         this.dirtyFlags = 2L;
      }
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
      // Local field 0 is the title, the one field counted by the 1 passed to the super
      // constructor.
      switch(localFieldId) {
      case 0:
         return this.onChangeViewTitle((ViewTitleBinding)object, fieldId);
      default:
         return false;
      }
   }

   private ActivityLanguageBinding(DataBindingComponent component, View root, Object[] bindings) {
      // The casts follow the slot numbers in the static block, icons at 2 and 3, panels at 4 and
      // 5, texts at 6 and 7, and must keep this parameter order.
      super(component, root, 1, (ImageView)bindings[2], (ImageView)bindings[3], (RelativeLayout)bindings[4], (RelativeLayout)bindings[5], (TextView)bindings[6], (TextView)bindings[7], (ViewTitleBinding)bindings[1]);
      // Minus one sets every bit, so the binding starts dirty until invalidateAll sets it to 2.
      this.dirtyFlags = -1L;
      this.rootView = (LinearLayout)bindings[0];
      this.rootView.setTag((Object)null);
      this.setContainedBinding(this.viewTitle);
      this.setRootTag(root);
      // This runs last, so viewTitle is already assigned when invalidateAll calls into it.
      this.invalidateAll();
   }
}
