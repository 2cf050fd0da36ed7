package game.country;

import host.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The bundle the game loads at start gives texts and formatted texts; a scenario's country_names.txt names its countries. */
@RunWith(RobolectricTestRunner.class)
public class LocalisationTest {
    @Test
    public void bundleStringsAndScenarioCountryNames() {
        GameHost.start();
        assertEquals("Apply", LanguageManager.getString("settings_apply"));
        assertEquals("Version 1.2", LanguageManager.formatString("app_version", "1.2"));
        assertEquals("no_such_key_here", LanguageManager.getString("no_such_key_here"));

        LanguageManager.loadScenarioCountryNames("scenarios/1936/");
        assertEquals("Germany", LanguageManager.getCountryName("ger"));
        assertEquals("Poland", LanguageManager.lookupCountryName("POL", "scenarios/1936/"));
    }
}
