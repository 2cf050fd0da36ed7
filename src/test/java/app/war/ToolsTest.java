package app.war;

import android.media.MediaPlayer;
import android.view.KeyEvent;

import app.audio.AudioManager;
import app.audio.SoundManager;
import app.colorpicker.ColorPickerDialog;
import app.colorpicker.ConfirmDialog;
import app.colorpicker.TextInputDialog;
import app.widget.LabeledButton;
import app.widget.Widget;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.backends.android.AndroidInput;
import com.badlogic.gdx.backends.android.AndroidMusic;

import game.country.GameSettings;

import host.GameHost;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shared text dialog, and the sound effects and the menu music reaching libGDX audio. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    /** The sound manager loads the clips of a type from assets sfx/ and play() hands one to the backend. */
    @Test
    public void soundManagerLoadsClipsAndPlays() {
        GameHost host = GameHost.start();
        SoundManager.instance = null;
        SoundManager manager = SoundManager.getInstance();
        List<Sound> clips = manager.sounds.get(SoundManager.SoundType.TAB_SWITCH);
        assertNotNull("no clips loaded for TAB_SWITCH", clips);
        assertEquals(3, clips.size());
        assertTrue(String.valueOf(clips.get(0)), clips.get(0).getClass().getName().startsWith("com.badlogic.gdx.backends.android."));
        manager.lastPlayedMillis.clear();
        manager.play(SoundManager.SoundType.TAB_SWITCH);
        assertNotNull("play did not get past its checks", manager.lastPlayedMillis.get(SoundManager.SoundType.TAB_SWITCH));
        assertNotNull("no variant picked", manager.lastIndex.get(SoundManager.SoundType.TAB_SWITCH));
        host.frames(2);
    }

    /** After the app is disposed and started again in the same process, its sounds still play. */
    @Test
    public void soundsPlayAgainAfterTheAppIsDisposedAndCreatedAgain() {
        GameHost first = GameHost.start();
        SoundManager.getInstance(); // the sounds loaded in the first run
        ((GameContext) first.activity.getApplicationListener()).dispose();
        GameHost host = GameHost.start();
        SoundManager manager = SoundManager.getInstance();
        List<Sound> clips = manager.sounds.get(SoundManager.SoundType.TAB_SWITCH);
        assertTrue("no clips after the restart: " + clips, clips != null && !clips.isEmpty());
        manager.lastPlayedMillis.clear();
        manager.play(SoundManager.SoundType.TAB_SWITCH);
        assertNotNull("play did not get past its checks", manager.lastPlayedMillis.get(SoundManager.SoundType.TAB_SWITCH));
        host.frames(2);
    }

    /** At the main menu the menu music plays at the settings' music volume; the settings' music "+" applies at once. */
    @Test
    public void menuMusicPlaysAtTheMusicVolume() throws ReflectiveOperationException {
        AudioManager.instance = null; // music state of an earlier test class in the same sandbox
        GameHost host = GameHost.start();
        GameContext game = (GameContext) host.activity.getApplicationListener();
        game.proceed();
        host.frames(2);
        assertTrue(String.valueOf(host.screen()), host.screen() instanceof MainMenuScreen);
        AudioManager audio = AudioManager.getInstance();
        assertTrue(audio.currentTrack, audio.current != null && audio.current.isPlaying() && audio.currentTrack.startsWith("music/menu"));
        host.run(1.7f); // faded in
        GameSettings settings = GameSettings.getInstance();
        assertEquals(1f, audio.fadeVolume, 1e-3f);
        assertEquals(settings.musicVolume, volume(audio), 1e-3f);

        game.setScreen(game.mainMenuScreen); // the settings screen
        host.frames(2);
        SettingsScreen screen = (SettingsScreen) host.screen();
        int kind = settings.musicVolume < 0.95f ? 16 : 15; // music + (or - when it is full)
        for (Widget w : screen.scrollPane.children) {
            if (w instanceof LabeledButton && ((LabeledButton) w).action instanceof SettingsAction
                    && ((SettingsAction) ((LabeledButton) w).action).action == kind) {
                float before = settings.musicVolume;
                host.tap(w.posX + w.width / 2, w.posY + w.height / 2);
                assertEquals(kind == 16 ? 0.1f : -0.1f, settings.musicVolume - before, 1e-3f);
            }
        }
        assertEquals(settings.musicVolume * audio.fadeVolume, volume(audio), 1e-3f);
    }

    /** The volume the playing track's media player was given. */
    private static float volume(AudioManager audio) throws ReflectiveOperationException {
        Field player = AndroidMusic.class.getDeclaredField("player");
        player.setAccessible(true);
        return shadowOf((MediaPlayer) player.get(audio.current)).getLeftVolume();
    }

    /** The text dialog takes the input, typed keys edit its text and Enter hands the text to the callback. */
    @Test
    public void textDialogTypingAndEnterCallsCallback() {
        GameHost host = GameHost.start();
        final String[] confirmed = new String[1];
        final boolean[] cancelled = new boolean[1];
        TextInputDialog dialog = new TextInputDialog();
        dialog.show("Name", "Ab", "", new TextInputDialog.Callback() {
            @Override public void onConfirm(String text) { confirmed[0] = text; }
            @Override public void onCancel() { cancelled[0] = true; }
        });
        host.frames(2);
        assertSame(dialog, host.activity.getInput().getInputProcessor());
        host.key(Input.Keys.DEL);
        host.key(Input.Keys.C);
        assertTrue(dialog.text, dialog.text.equalsIgnoreCase("Ac"));
        assertNull(confirmed[0]);
        host.key(Input.Keys.ENTER);
        assertFalse(dialog.isActive());
        assertFalse(cancelled[0]);
        assertNotNull("callback not called", confirmed[0]);
        assertEquals(dialog.text, confirmed[0]);
    }

    /** Backspace still down when Enter closes the dialog must not eat the text the next time it opens. */
    @Test
    public void textDialogReopenedAfterHeldBackspaceKeepsItsText() {
        GameHost host = GameHost.start();
        TextInputDialog dialog = new TextInputDialog();
        TextInputDialog.Callback ignore = new TextInputDialog.Callback() {
            @Override public void onConfirm(String text) { }
            @Override public void onCancel() { }
        };
        dialog.show("Name", "Ab", "", ignore);
        host.frames(2);
        press(host, Input.Keys.DEL); // held: its release comes only after the dialog has closed
        press(host, Input.Keys.ENTER);
        assertFalse(dialog.isActive());
        dialog.show("Name", "Hello", "", ignore);
        host.frames(2);
        for (int i = 0; i < 15; i++) { // 0.75 s of frames as a screen hands them to the dialog
            dialog.update(0.05f);
            host.frame();
        }
        assertEquals("Hello", dialog.text);
    }

    /** A key pressed (and not released), as the view hands it to the backend, then a frame. */
    private static void press(GameHost host, int keyCode) {
        ((AndroidInput) host.activity.getInput()).onKey(host.graphics.getView(), keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        host.frame();
    }

    /** The confirm dialog answers Enter with onConfirm and Escape with onCancel, giving the input back each time. */
    @Test
    public void confirmDialogOkAndCancel() {
        GameHost host = GameHost.start();
        final int[] answers = new int[2];
        ConfirmDialog.ConfirmListener listener = new ConfirmDialog.ConfirmListener() {
            @Override public void onConfirm() { answers[0]++; }
            @Override public void onCancel() { answers[1]++; }
        };
        com.badlogic.gdx.InputProcessor before = host.activity.getInput().getInputProcessor();
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.show("Sure?", "Really?", listener);
        host.frames(2);
        assertSame(dialog, host.activity.getInput().getInputProcessor());
        host.key(Input.Keys.ENTER);
        assertEquals(1, answers[0]);
        assertEquals(0, answers[1]);
        assertSame(before, host.activity.getInput().getInputProcessor());
        dialog.show("Sure?", "Really?", listener);
        host.frames(2);
        host.key(Input.Keys.ESCAPE);
        assertEquals(1, answers[0]);
        assertEquals(1, answers[1]);
        assertSame(before, host.activity.getInput().getInputProcessor());
    }

    /** The colour picker edits its hex field from typed digits and hands the colour to its listener on Enter. */
    @Test
    public void colorPickerReturnsTypedColour() {
        GameHost host = GameHost.start();
        final String[] picked = new String[1];
        ColorPickerDialog dialog = new ColorPickerDialog();
        dialog.show("Colour", "FF0000", new ColorPickerDialog.Listener2() {
            @Override public void onConfirm(String hex) { picked[0] = hex; }
            @Override public void onCancel() { picked[0] = "cancel"; }
        });
        host.frames(2);
        assertSame(dialog, host.activity.getInput().getInputProcessor());
        host.key(Input.Keys.DEL);
        host.key(Input.Keys.DEL);
        host.key(Input.Keys.NUM_8);
        host.key(Input.Keys.NUM_8);
        host.key(Input.Keys.ENTER);
        assertEquals("#FF0088", picked[0]);
        assertFalse(dialog.isActive());
    }
}
