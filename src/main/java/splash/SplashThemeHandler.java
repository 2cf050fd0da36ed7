package splash;

import H0.n_2;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.ViewGroup;

import ru.nortarex.david.cgs.AndroidLauncher;

public final class SplashThemeHandler extends n_2 {
  public final SplashHierarchyListener splashListener;
  
  public SplashThemeHandler(AndroidLauncher activity) {
    super(activity);
    splashListener = new SplashHierarchyListener(this, activity);
  }

  @Override
  public final void c() {
    AndroidLauncher activity = (AndroidLauncher) a;
    Resources.Theme theme = activity.getTheme();
    e(theme, new TypedValue());
    ViewGroup viewGroup = (ViewGroup) activity.getWindow().getDecorView();
    viewGroup.setOnHierarchyChangeListener(splashListener);
  }
}
