/*
 * Lazily creates one shared ContextHolder under a lock on INSTANCE, so concurrent first calls
 * build only one holder and every later call returns it.
 */
package app.core;

import android.content.Context;

public final class ContextHolderSingleton {
  public static final ContextHolderSingleton INSTANCE = new ContextHolderSingleton();
  public ContextHolder holder = null;
  
  public static ContextHolder getHolder(Context context) {
    synchronized (INSTANCE) {
      if (INSTANCE.holder == null) {
        Context context2 = context.getApplicationContext();
        // Falls back to the caller's context when getApplicationContext() returns null.
        if (context2 == null) {
          context2 = context;
        }
        
        INSTANCE.holder = new ContextHolder(context2);
      }
      
      return INSTANCE.holder;
    }
  }
}
