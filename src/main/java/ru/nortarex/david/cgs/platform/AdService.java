package ru.nortarex.david.cgs.platform;

/** The game's ad service: told the player's age once the age gate is passed. */
public interface AdService {
    /** Applies the privacy rules that follow from the player's age (for example for minors). */
    void initializeAdsPrivacy(int age);
}
