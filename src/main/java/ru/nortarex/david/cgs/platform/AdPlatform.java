package ru.nortarex.david.cgs.platform;

/**
 * What the game asks of the platform around ads: full-screen ads between sessions and the privacy
 * options form. Either call ends by running the given runnable, on the caller's thread.
 */
public interface AdPlatform {
    /** Shows an interstitial ad if one is ready, then runs {@code onClosed}. */
    void showInterstitial(Runnable onClosed);

    /** Shows the privacy options form, then runs {@code onDismissed}. */
    void showPrivacyOptionsForm(Runnable onDismissed);
}
