/*
 * Extends SplashScreenImpl: install applies the post-splash theme from the activity's current
 * theme. It then registers the SplashHierarchyListener, created in the constructor, on the decor
 * view; the listener removes itself once the splash view is added.
 */
package splash;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.ViewGroup;

import ru.nortarex.david.cgs.AndroidLauncher;

public final class SplashThemeHandler extends SplashScreenImpl {
  public final SplashHierarchyListener splashListener;
  
  public SplashThemeHandler(AndroidLauncher activity) {
    super(activity);
    splashListener = new SplashHierarchyListener(this, activity);
  }

  @Override
  public final void install() {
    AndroidLauncher activity = (AndroidLauncher) getActivity();
    Resources.Theme theme = activity.getTheme();
    setPostSplashScreenTheme(theme, new TypedValue());
    ViewGroup viewGroup = (ViewGroup) activity.getWindow().getDecorView();
    viewGroup.setOnHierarchyChangeListener(splashListener);
  }
}
