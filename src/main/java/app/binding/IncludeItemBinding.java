package app.binding;

import android.view.View;

import androidx.viewbinding.ViewBinding;

/**
 * View binding of the card header included by the home list cards. Callers only keep it, so it
 * holds the root alone.
 */
public final class IncludeItemBinding implements ViewBinding {
   private final View rootView;

   private IncludeItemBinding(View rootView) {
      this.rootView = rootView;
   }

   @Override
   public View getRoot() {
      return this.rootView;
   }

   public static IncludeItemBinding bind(View rootView) {
      if (rootView == null) {
         throw new NullPointerException("rootView");
      }
      return new IncludeItemBinding(rootView);
   }
}
