/*
 * Declares static native checks against an Android Context for debug mode, installer and app
 * signature, plus a method returning a signature string. The static initializer calls
 * EntryPoint.stub(1) when the class loads, so that call runs before any native method is first
 * used.
 */
package ru.nortarex.david.cgs;

import android.content.Context;

import np.dcc.protect.EntryPoint;

public class SecurityUtils {
    private static final String TAG = "CGS-Security";

    static {
        EntryPoint.stub(1);
    }

    private static final String[] ALLOWED_SIGNATURES = {
            "738AAFDE6DB526D2553A9D47A1EDA0ED801CE8D12B89C6CDC791675743C280B5",
            "FB3ABD518602B97F7B5017EF4A90F19E792663A25A35EA8782636291255A8343"
    };

    public static native boolean isDebugMode(Context context);

    public static native boolean verifyInstaller(Context context);
    public static native boolean verifySignature(Context context);

    public static native String getAppSignatureSHA256(Context context);
}
