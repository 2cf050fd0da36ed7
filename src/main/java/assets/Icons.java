package assets;

import app.assets.GameImages;

/**
 * Image ids of the icons on the in-game panels (research, diplomacy actions, the country info
 * rows). The ids are copied from GameImages when this class is first used, which is when the game
 * screen builds its panels, after the images are loaded.
 */
public final class Icons {
    public static int research = GameImages.materialScience;
    public static int finance = GameImages.menuMoney;
    public static int alliance = GameImages.diplomacyAlliance;
    public static int puppet = GameImages.iconHandshake;
    public static int proxyWar = GameImages.diplomacyProxyWar;
    public static int espionage = GameImages.statSabotage;
    public static int intel = GameImages.menuVisibility;
    public static int support = GameImages.diplomacyHeart;
    public static int war = GameImages.diplomacyWar;
    public static int ultimatum = GameImages.diplomacyUltimatum;
    public static int peace = GameImages.diplomacyTruce;
    public static int flag = GameImages.decoShield;
    public static int power = GameImages.iconStrength;
    public static int manpower = GameImages.iconManpower;

    private Icons() {
    }
}
