// Stand-in for androidx.core.splashscreen.SplashScreen.Impl (core-splashscreen 1.0.1), which is package-private there and so cannot be extended from splash/.
package splash;

import android.app.Activity;
import android.content.res.Resources;
import android.util.TypedValue;

/** The members of SplashScreen.Impl that SplashThemeHandler uses: the activity, install() and setPostSplashScreenTheme(). */
public class SplashScreenImpl {
  private final Activity activity;

  public SplashScreenImpl(Activity activity) {
    this.activity = activity;
  }

  public final Activity getActivity() {
    return activity;
  }

  /** Applies the post-splash theme of the activity's current theme. */
  public void install() {
    setPostSplashScreenTheme(activity.getTheme(), new TypedValue());
  }

  /**
   * If the theme sets the {@code postSplashScreenTheme} attribute (declared by core-splashscreen's resources,
   * looked up by name here), switches the activity to that theme.
   */
  protected final void setPostSplashScreenTheme(Resources.Theme currentTheme, TypedValue typedValue) {
    int attr = activity.getResources().getIdentifier("postSplashScreenTheme", "attr", activity.getPackageName());
    if (attr != 0 && currentTheme.resolveAttribute(attr, typedValue, true)) {
      int finalThemeId = typedValue.resourceId;
      if (finalThemeId != 0) {
        activity.setTheme(finalThemeId);
      }
    }
  }
}
