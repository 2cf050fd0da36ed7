/*
 * Watches the activity's decor view for an added SplashScreenView. When one appears it runs a
 * system-inset computation on that view's root and discards the outcome. It then unregisters
 * itself, so later children never reach it.
 */
package splash;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.window.SplashScreenView;

import ru.nortarex.david.cgs.AndroidLauncher;

public final class SplashHierarchyListener implements ViewGroup.OnHierarchyChangeListener {
  public final SplashThemeHandler owner;
  public final AndroidLauncher activity;
  
  public SplashHierarchyListener(SplashThemeHandler owner, AndroidLauncher activity) {
    this.owner = owner;
    this.activity = activity;
  }
  
  @Override
  public final void onChildViewAdded(View parent, View child) {
    if (child instanceof SplashScreenView) {
      SplashScreenView childView = (SplashScreenView) child;
      WindowInsets windowInsets = new WindowInsets.Builder().build();
      // The rectangle spans the full int range in both axes.
      Rect rect = new Rect(-2147483648, -2147483648, 2147483647, 2147483647);
      // The computed insets and rect are not used any further.
      if (windowInsets == childView.getRootView().computeSystemWindowInsets(windowInsets, rect)) {
        rect.isEmpty();
      }
      ViewGroup viewGroup = (ViewGroup) activity.getWindow().getDecorView();
      // Passing null clears the decor view's only hierarchy listener, which is this one.
      viewGroup.setOnHierarchyChangeListener((ViewGroup.OnHierarchyChangeListener) null);
    }
  }
  
  @Override
  public final void onChildViewRemoved(View parent, View child) {
  }
}
