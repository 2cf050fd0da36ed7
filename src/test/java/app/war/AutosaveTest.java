/*
 * The test shortens the autosave interval and starts the timer near its end. It then runs the game
 * in 0.05 s steps until the save file exists and no save is still being written. Finally it loads
 * the slot back and checks that the save is flagged as an autosave in slot 0 and belongs to the
 * player's country.
 */
package app.war;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import game.country.GameManager;
import game.country.GameSettings;
import game.country.SaveManager;
import game.country.SaveState;

import host.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** A running game saves itself once the autosave interval has passed, into slot autosave_0 under Local saves/. */
@RunWith(RobolectricTestRunner.class)
public class AutosaveTest {
    @Test
    public void gameSavesItselfWhenTheIntervalRunsOut() {
        GameHost host = GameHost.start();
        InGameTest.started(host);
        GameManager gm = GameManager.getInstance();
        GameSettings.getInstance().autosaveIntervalMinutes = 1; // the shortest interval the settings offer
        // Leaves about 1.5 s of play before the one-minute interval runs out.
        gm.autosaveTimer = 58.5f; // most of that minute already played
        FileHandle slot = Gdx.files.local("saves/autosave_0");
        assertFalse(slot.exists());

        // Waits on both conditions because data.json can appear before the save has finished; 200
        // steps of 0.05 s cap the wait at 10 s of game time.
        for (int i = 0; i < 200 && !(slot.child("data.json").exists() && !SaveManager.isSaveInProgress()); i++) host.run(0.05f);
        assertTrue("no autosave written", slot.child("data.json").exists());
        assertFalse(gm.autosavePending);
        // Loading the save by its slot name checks what was written to disk, not the state held in
        // memory.
        SaveState save = SaveManager.loadSave("autosave_0");
        assertNotNull(save);
        assertTrue(save.isAutosave);
        assertEquals(0, save.autosaveSlotIndex);
        assertEquals(gm.playerCountry.getName(), save.playerCountryName);
    }
}
