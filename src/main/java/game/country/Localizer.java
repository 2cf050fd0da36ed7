package game.country;

/** Localized text lookups for the country and settings code; see {@link LanguageManager#getString}. */
public final class Localizer {
    private Localizer() {
    }

    /** The text of {@code key} in the current language (the key itself when it is missing). */
    public static String getString(String key) {
        return LanguageManager.getString(key);
    }

    /** Same as {@link #getString}. */
    public static String get(String key) {
        return getString(key);
    }
}
