package ru.nortarex.david.cgs.platform;

/**
 * The ad service of a build without ads: nothing is shown, and every callback runs at once.
 * Code that offers ad rewards checks for this type to leave them out.
 */
public class NoOpAdService implements AdService, AdPlatform {

    public NoOpAdService() {
    }

    @Override
    public void initializeAdsPrivacy(int age) {
        // No ads, so no privacy settings to apply.
    }

    @Override
    public void showInterstitial(Runnable onClosed) {
        if (onClosed != null) onClosed.run();
    }

    @Override
    public void showPrivacyOptionsForm(Runnable onDismissed) {
        if (onDismissed != null) onDismissed.run();
    }
}
