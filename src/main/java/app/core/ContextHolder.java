/*
 * Immutable holder that keeps a single Android Context reference.
 */
package app.core;

import android.content.Context;

public final class ContextHolder {
  public final Context context;
  public ContextHolder(Context context) {
    this.context = context;
  }
}
