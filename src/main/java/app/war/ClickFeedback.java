/*
 * Static refresh hook that takes a visibility flag, a timing bar and a flag, and its body is
 * empty.
 */
package app.war;

import app.ui.TimingBar;

public final class ClickFeedback {
  public static void refresh(
      final boolean visible, final TimingBar progress, final boolean mra_active) {
  }
}
