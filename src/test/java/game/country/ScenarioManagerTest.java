/*
 * Drives the scenario editor list end to end through GameHost: each test starts the game, reaches
 * the EditorSelectScreen with proceed then startNewGame, presses the list's buttons at their
 * centers, and answers text dialogs with Enter and confirm dialogs with OK. It then checks the
 * folders that ScenarioHost resolves, along with the screen's entries and selection. Android's
 * document creator and opener are answered through Robolectric's ShadowActivity with file URIs in
 * the cache directory. Background work is awaited by running the host in 0.05 s steps until a
 * condition holds or a System.nanoTime deadline passes, and an assertion follows so a timeout
 * fails plainly.
 */
package game.country;

import app.core.ScenarioHost;
import app.war.EditorSelectScreen;
import app.war.ScenarioData;
import app.war.GameContext;
import app.war.GameScreen;
import app.war.LoadingScreen;

import com.badlogic.gdx.files.FileHandle;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import host.GameHost;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.robolectric.shadows.ShadowActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The editors' scenario list: Clone and Create with the suggested id and name copy a scenario into a new
 * listed folder, listed and played under the name and year of its scenario.txt; Delete removes it; Export writes a zip through the system's document creator and Import of that
 * zip (the file pickers answered as Android does) lists it again; Delete on a built-in scenario edited here drops
 * the local copy.
 */
@RunWith(RobolectricTestRunner.class)
public class ScenarioManagerTest {
    /**
     * Android's KeyEvent.KEYCODE_ENTER, sent through GameHost.key to accept a text dialog's
     * suggested value.
     */
    private static final int ENTER = 66;

    @Test
    public void cloneMakesNewScenarioFolder() {
        GameHost host = GameHost.start();
        GameContext game = (GameContext) host.activity.getApplicationListener();
        // These are the same startup steps openList takes; they are kept inline because game is
        // needed later to show the LoadingScreen.
        game.proceed();
        host.frames(2);
        game.startNewGame();
        host.frames(2);
        EditorSelectScreen screen = (EditorSelectScreen) host.screen();
        // The entry selected when the list opens is the clone source, and the suggested id is that
        // id with _custom appended. The last assertion of the clone part bears this out, so the
        // target folder can be computed before the tap.
        String sourceId = screen.selectedEntry.id;
        String newId = sourceId + "_custom";
        FileHandle dir = ScenarioHost.resolveScenario("scenarios/" + newId + "/");
        // Precondition: no scenario.txt exists there yet, so the existence checks after the clone
        // prove that the clone wrote it.
        assertTrue(!dir.child("scenario.txt").exists());

        // Taps the Clone button's center; integer halving means a width of 121 gives an offset of
        // 60.
        host.tap(screen.cloneX + screen.cloneWidth / 2, screen.cloneY + screen.cloneHeight / 2);
        host.key(ENTER); // id dialog: keep the suggested id
        host.frames(2);
        host.key(ENTER); // name dialog: keep the suggested name
        host.frames(3);

        assertTrue(dir.child("scenario.txt").exists());
        assertTrue(dir.child("scenario.txt").readString("UTF-8").startsWith("name="));
        assertTrue(dir.child("scenario_Eng.txt").exists());
        // More than three files means the copy carried more than scenario.txt, scenario_Eng.txt
        // and one other file.
        assertTrue(dir.list().length > 3);
        assertEquals(newId, screen.selectedEntry.id);

        // The clone plays in its scenario's year.
        GameManager.reset();
        game.showScreen(new LoadingScreen(game, "scenarios/" + newId + "/", null));
        // A twenty-second deadline (20_000_000_000 ns); the loop advances the game clock while the
        // LoadingScreen stays.
        long end = System.nanoTime() + 20_000_000_000L;
        while (host.screen() instanceof LoadingScreen && System.nanoTime() < end) host.run(0.05f);
        // The message is the current screen, so a timeout or a failed load shows which screen
        // remained.
        assertTrue(String.valueOf(host.screen()), host.screen() instanceof GameScreen);
        assertEquals(1936, GameManager.getInstance().startYear);
    }

    @Test
    public void createdScenarioIsListedAndDeleteRemovesIt() {
        GameHost host = GameHost.start();
        EditorSelectScreen screen = openList(host);
        // Create suggests 1936_custom here, as the selectedEntry check below confirms.
        FileHandle dir = ScenarioHost.resolveScenario("scenarios/1936_custom/");

        host.tap(screen.createX + screen.createWidth / 2, screen.createY + screen.createHeight / 2);
        host.key(ENTER);
        host.frames(2);
        host.key(ENTER);
        host.frames(3);
        assertTrue(dir.child("scenario.txt").exists());
        assertTrue(listed(screen, "1936_custom"));
        assertEquals("1936_custom", screen.selectedEntry.id);
        // The name and year given in scenario.txt show: the language files a clone leaves empty override nothing.
        assertEquals("Europe 1936 (copy)", screen.selectedEntry.name);
        assertEquals(1936, screen.selectedEntry.year);

        // Delete acts only after its confirm dialog is accepted, which confirm does.
        host.tap(screen.deleteX + screen.deleteButtonWidth / 2, screen.deleteY + screen.deleteButtonHeight / 2);
        confirm(host, screen);
        assertFalse(dir.exists());
        assertFalse(listed(screen, "1936_custom"));
        // With its entry gone, the selection falls back to 1936.
        assertEquals("1936", screen.selectedEntry.id);
    }

    @Test
    public void exportedZipImportsAsNewScenario() throws IOException {
        GameHost host = GameHost.start();
        EditorSelectScreen screen = openList(host);
        // Robolectric's shadow records the activities started for result and lets the test deliver
        // their results.
        ShadowActivity android = shadowOf(host.activity);
        // The file standing for the document the user picks: the export writes the zip into it and
        // the import reads it back.
        File chosen = new File(host.activity.getCacheDir(), "chosen_1936.zip");

        host.tap(screen.exportX + screen.exportWidth / 2, screen.exportY + screen.exportHeight / 2);
        // This is null when the tap started no activity for result, which the assertNotNull
        // catches.
        ShadowActivity.IntentForResult create = android.getNextStartedActivityForResult();
        assertNotNull("no document creator opened", create);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        assertEquals("1936.zip", create.intent.getStringExtra(Intent.EXTRA_TITLE));
        // Delivers RESULT_OK with the chosen file's URI, as the document creator would.
        android.receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        // The export stages its zip as temp_export.zip in local storage; the loop waits for that
        // file to go as the sign that the export finished.
        FileHandle temp = ScenarioHost.files.local("temp_export.zip");
        long end = System.nanoTime() + 10_000_000_000L;
        while (temp.exists() && System.nanoTime() < end) host.run(0.05f);
        assertFalse("the export never reported back", temp.exists());
        Set<String> names = new HashSet<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(chosen))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) names.add(e.getName());
        }
        // The exact names prove the files sit at the zip's top level, with no folder prefix.
        assertTrue(names.toString(), names.contains("scenario.txt") && names.contains("political.png") && names.contains("country_tags.txt"));

        // The count before the import; the loop below waits for it to grow.
        int before = screen.entries.size();
        host.tap(screen.importX + screen.importWidth / 2, screen.importY + screen.importHeight / 2);
        ShadowActivity.IntentForResult open = android.getNextStartedActivityForResult();
        assertNotNull("no document opener opened", open);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.getAction());
        android.receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        end = System.nanoTime() + 10_000_000_000L;
        while (screen.entries.size() == before && System.nanoTime() < end) host.run(0.05f);
        assertEquals(before + 1, screen.entries.size());
        ScenarioData imported = null;
        // Imported scenarios get an id starting with custom_; the last such entry in the list is
        // taken.
        for (Object o : screen.entries) if (((ScenarioData) o).id.startsWith("custom_")) imported = (ScenarioData) o;
        assertNotNull(imported);
        assertEquals("Europe 1936", imported.name);
        assertTrue(ScenarioHost.resolveScenario(imported.folder).child("country_tags.txt").exists());
    }

    @Test
    public void revertDropsLocalEditsOfBuiltInScenario() {
        GameHost host = GameHost.start();
        // A built-in scenario saved from an editor lives in a folder of its own id beside the packaged one.
        FileHandle local = ScenarioHost.resolveScenario("scenarios/1936/");
        local.child("scenario.txt").writeString("name = Europe 1936 edited\nyear = 1937\n", false, "UTF-8");
        EditorSelectScreen screen = openList(host);
        assertEquals("1936", screen.selectedEntry.id);
        assertEquals("Europe 1936 edited", screen.selectedEntry.name);

        host.tap(screen.deleteX + screen.deleteButtonWidth / 2, screen.deleteY + screen.deleteButtonHeight / 2);
        confirm(host, screen);

        // Delete on a built-in with a local copy removes only that copy; the packaged scenario
        // stays listed under the same id with its own name and year.
        assertFalse(local.exists());
        assertEquals("1936", screen.selectedEntry.id);
        assertEquals("Europe 1936", screen.selectedEntry.name);
        assertEquals(1936, screen.selectedEntry.year);
    }

    /**
     * The list's rules around its files: a zip holding one scenario folder is unpacked flat and its map files take the
     * new folder's prefix; a cancelled export drops the temporary zip; a built-in scenario with no local copy has
     * nothing to revert.
     */
    @Test
    public void importFlattensAndRenamesCancelledExportCleansUpBuiltInWithoutCopyStays() throws IOException {
        GameHost host = GameHost.start();
        EditorSelectScreen screen = openList(host);
        ShadowActivity android = shadowOf(host.activity);
        File zip = new File(host.activity.getCacheDir(), "europe.zip");
        // The zip's entries sit inside one folder, europe/, and the map file carries that folder's
        // name as a prefix. putNextEntry closes the previous entry by itself, so one closeEntry
        // suffices before the stream closes.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("europe/scenario.txt"));
            out.write("name = Imported Europe\nyear = 1900\n".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("europe/europe_political.png"));
            out.write(new byte[] {1, 2, 3});
            out.closeEntry();
        }
        host.tap(screen.importX + screen.importWidth / 2, screen.importY + screen.importHeight / 2);
        // No intent checks here: the next activity started for result is taken to be the opener.
        android.receiveResult(android.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        long end = System.nanoTime() + 10_000_000_000L;
        while (!listed(screen, "Imported Europe", true) && System.nanoTime() < end) host.run(0.05f);
        ScenarioData imported = null;
        for (Object o : screen.entries) if (((ScenarioData) o).name.equals("Imported Europe")) imported = (ScenarioData) o;
        assertNotNull(imported);
        assertEquals(1900, imported.year);
        FileHandle folder = ScenarioHost.resolveScenario(imported.folder);
        // The map file is renamed from europe_political.png to the new id's prefix, and no europe
        // subfolder is left behind.
        assertTrue(folder.child(imported.id + "_political.png").exists());
        assertFalse(folder.child("europe").exists());

        tapRow(host, screen, imported.id);
        assertEquals(imported.id, screen.selectedEntry.id);
        host.tap(screen.exportX + screen.exportWidth / 2, screen.exportY + screen.exportHeight / 2);
        FileHandle temp = ScenarioHost.files.local("temp_export.zip");
        // The temporary zip exists as soon as Export is tapped, before any result arrives.
        assertTrue(temp.exists());
        // A cancelled result carries no data intent.
        android.receiveResult(android.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        host.frames(3);
        assertFalse(temp.exists());

        tapRow(host, screen, "1936");
        assertEquals("1936", screen.selectedEntry.id);
        host.tap(screen.deleteX + screen.deleteButtonWidth / 2, screen.deleteY + screen.deleteButtonHeight / 2);
        // For a built-in with no local copy, the dialog shows the cannot-revert title; confirming
        // it leaves the entry listed.
        assertEquals(LanguageManager.getString("editor_cannot_revert_title"), screen.confirmDialog.title);
        confirm(host, screen);
        assertTrue(listed(screen, "1936", false));
    }

    private static EditorSelectScreen openList(GameHost host) {
        GameContext game = (GameContext) host.activity.getApplicationListener();
        game.proceed();
        host.frames(2);
        game.startNewGame();
        host.frames(2);
        // The cast throws ClassCastException when another screen is showing.
        return (EditorSelectScreen) host.screen();
    }

    /** The confirm dialog grows in for a fifth of a second; its OK button is tapped once it stands. */
    private static void confirm(GameHost host, EditorSelectScreen screen) {
        assertTrue("no confirm dialog", screen.confirmDialog.active);
        // 0.3 s outlasts the grow-in, so the OK button's rectangle is final when it is tapped.
        host.run(0.3f);
        host.tap(screen.confirmDialog.okX + screen.confirmDialog.okW / 2, screen.confirmDialog.okY + screen.confirmDialog.okH / 2);
        host.frames(3);
    }

    private static void tapRow(GameHost host, EditorSelectScreen screen, String id) {
        // The id must be listed, or get throws IndexOutOfBoundsException.
        int row = 0;
        while (!((ScenarioData) screen.entries.get(row)).id.equals(id)) row++;
        // Row centers are listY + row × (rowHeight + rowGap) + rowHeight / 2; row 2 with a height
        // of 40 and a gap of 8 gives listY + 116. No scrolling is taken into account.
        host.tap(screen.listX + screen.listWidth / 2, screen.listY + row * (screen.rowHeight + screen.rowGap) + screen.rowHeight / 2);
    }

    private static boolean listed(EditorSelectScreen screen, String id) {
        return listed(screen, id, false);
    }

    private static boolean listed(EditorSelectScreen screen, String key, boolean byName) {
        // Compares by name when byName is true and by id otherwise; because key.equals is used, a
        // null name or id never matches.
        for (Object o : screen.entries) if (key.equals(byName ? ((ScenarioData) o).name : ((ScenarioData) o).id)) return true;
        return false;
    }
}
