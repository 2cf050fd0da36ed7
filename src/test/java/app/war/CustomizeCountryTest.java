package app.war;

import app.assets.CountryFlagManager;
import app.colorpicker.ColorPickerDialog;
import app.colorpicker.FlagEditorDialog;
import app.colorpicker.ImageEditDialog;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import game.country.Country;
import game.country.GameManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;

import host.GameHost;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import ru.nortarex.david.cgs.menus.MenuScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player's flag button opens the customise dialog; a new colour, a drawn flag and a picked picture reach the country. */
@RunWith(RobolectricTestRunner.class)
public class CustomizeCountryTest {

    /** Change Colour in the customise dialog, a tap on the picker, OK, OK: the country, its map template and the map palette take the colour. */
    @Test
    public void newColourRecoloursCountryAndMap() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        GameManager gm = GameManager.getInstance();
        Country player = gm.playerCountry;
        MenuScreen menu = (MenuScreen) screen.menuScreen;
        WarManager world = gm.world;
        CountryTemplate nation = world.getNation(world.selected);
        host.frames(2);

        InGameTest.tap(host, menu.flagButton);
        host.frames(3);
        ImageEditDialog dialog = menu.imageEditDialog;
        assertTrue("customise dialog open", dialog.active);
        host.tap(dialog.renameX + dialog.renameW / 2, dialog.renameY + dialog.renameH / 2);
        host.frames(3);
        ColorPickerDialog picker = dialog.renameDialog;
        assertTrue("colour picker open", picker.active);
        assertSame(picker, host.activity.getInput().getInputProcessor());
        // Full saturation, a quarter down the lightness: a strong colour of the current hue.
        host.tap(picker.pickerX + picker.pickerWidth - 2, picker.pickerY + picker.pickerHeight / 4);
        String hex = picker.hexText;
        host.tap(picker.okX + picker.okWidth / 2, picker.okY + picker.okHeight / 2);
        host.frames(2);
        assertFalse(picker.active);
        assertEquals(hex, dialog.name);
        host.tap(dialog.confirmX + dialog.confirmW / 2, dialog.confirmY + dialog.confirmH / 2);
        host.frames(3);
        assertFalse(dialog.active);

        Color chosen = Color.valueOf(hex.substring(1) + "FF");
        assertEquals(hex, player.getColorHex());
        assertEquals(chosen, nation.color);
        TerritoryRenderer map = screen.territoryRenderer;
        int slot = map.regionIds.get(nation.id);
        assertEquals(Integer.toHexString(Color.rgba8888(chosen)), Integer.toHexString(map.regionColors[slot]));
    }

    /** Draw Flag in the customise dialog, a colour from its picker, a stroke on the canvas, Save, OK: the country's tag shows the drawn flag and the game keeps its PNG. */
    @Test
    public void drawnFlagBecomesCountryFlag() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        GameManager gm = GameManager.getInstance();
        MenuScreen menu = (MenuScreen) screen.menuScreen;
        WarManager world = gm.world;
        CountryTemplate nation = world.getNation(world.selected);
        CountryFlagManager flags = CountryFlagManager.getInstance();
        int before = flags.getFlagIndex(nation.key, nation.color);
        host.frames(2);

        FlagEditorDialog editor = openFlagEditor(host, menu);
        ImageEditDialog dialog = menu.imageEditDialog;
        assertSame(editor, host.activity.getInput().getInputProcessor());
        // The editor's colour button opens the shared picker over it; a tap on the picker and OK set the brush colour.
        host.tap(editor.colorX + editor.colorW / 2, editor.colorY + editor.colorH / 2);
        host.frames(3);
        ColorPickerDialog picker = editor.colorPicker;
        assertSame(picker, host.activity.getInput().getInputProcessor());
        host.tap(picker.pickerX + picker.pickerWidth - 2, picker.pickerY + picker.pickerHeight / 3);
        String hex = picker.hexText;
        host.tap(picker.okX + picker.okWidth / 2, picker.okY + picker.okHeight / 2);
        host.frames(2);
        assertSame(editor, host.activity.getInput().getInputProcessor());
        // A stroke across the middle row of the 192x126 canvas.
        int y = editor.canvasY + 63 * editor.pixelScale;
        host.drag(editor.canvasX + 20 * editor.pixelScale, y, editor.canvasX + 170 * editor.pixelScale, y, 10);
        host.frames(2);
        host.tap(editor.saveX + editor.saveW / 2, editor.saveY + editor.saveH / 2);
        host.frames(2);
        assertFalse(editor.visible);
        assertSame(dialog, host.activity.getInput().getInputProcessor());
        host.tap(dialog.confirmX + dialog.confirmW / 2, dialog.confirmY + dialog.confirmH / 2);
        host.frames(2);
        assertFalse(dialog.active);

        int after = flags.getFlagIndex(nation.key, nation.color);
        assertTrue(before + " -> " + after, after != before && flags.customFlags.contains(after));
        assertEquals(after, menu.flagWidget.textureIndex);
        byte[] png = gm.savedBytes;
        assertNotNull("flag PNG kept for the save", png);
        Pixmap flag = new Pixmap(png, 0, png.length);
        assertEquals(192, flag.getWidth());
        assertEquals(126, flag.getHeight());
        assertEquals(Integer.toHexString(Color.rgba8888(Color.valueOf(hex.substring(1) + "FF"))), Integer.toHexString(flag.getPixel(96, 63)));
        flag.dispose();
    }

    /** A single tap on the canvas or Clear, then the grid button: the player saw the dot (or the clearing) undone by the old picture. */
    @Test
    public void tappedCellAndClearSurviveGridChange() {
        GameHost host = GameHost.start();
        MenuScreen menu = (MenuScreen) InGameTest.started(host).menuScreen;
        host.frames(2);
        FlagEditorDialog editor = openFlagEditor(host, menu);
        Color brush = new Color(editor.currentColor);
        assertFalse("the flag already has the brush colour there", brush.equals(editor.cells[96][62]));
        host.tap(editor.canvasX + 96 * editor.pixelScale + 1, editor.canvasY + 62 * editor.pixelScale + 1);
        host.tap(editor.gridX + editor.gridH / 2, editor.gridY + editor.gridH / 2); // grid button, left end (brush overlaps its right): 192x126 -> 96x63
        assertEquals(96, editor.gridCols);
        assertEquals(brush, editor.cells[48][31]);
        host.tap(editor.clearX + editor.clearW / 2, editor.clearY + editor.clearH / 2);
        host.tap(editor.gridX + editor.gridH / 2, editor.gridY + editor.gridH / 2); // 96x63 -> 64x42
        assertEquals(64, editor.gridCols);
        assertEquals(0f, editor.cells[10][10].a, 0f);
    }

    /** The flag button, then Draw Flag in the customise dialog: the flag editor, once it has scaled in. */
    private static FlagEditorDialog openFlagEditor(GameHost host, MenuScreen menu) {
        InGameTest.tap(host, menu.flagButton);
        host.frames(3);
        ImageEditDialog dialog = menu.imageEditDialog;
        host.tap(dialog.editX + dialog.editW / 2, dialog.editY + dialog.editH / 2);
        host.frames(3);
        FlagEditorDialog editor = dialog.flagEditor;
        assertTrue("flag editor open", editor.visible);
        host.run(0.3f); // the editor scales in over 0.2 s; its layout (canvas, buttons) settles first
        return editor;
    }

    /** Upload Photo in the customise dialog, an image picked in the system picker, OK: the picture becomes the country's flag. */
    @Test
    public void pickedImageBecomesCountryFlag() throws Exception {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        GameManager gm = GameManager.getInstance();
        MenuScreen menu = (MenuScreen) screen.menuScreen;
        WarManager world = gm.world;
        CountryTemplate nation = world.getNation(world.selected);
        CountryFlagManager flags = CountryFlagManager.getInstance();
        host.frames(2);

        InGameTest.tap(host, menu.flagButton);
        host.frames(3);
        ImageEditDialog dialog = menu.imageEditDialog;
        host.tap(dialog.pickX + dialog.pickW / 2, dialog.pickY + dialog.pickH / 2);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request =
                shadowOf(host.activity).getNextStartedActivityForResult();
        assertNotNull("image picker started", request);
        File png = File.createTempFile("flag", ".png");
        Pixmap source = new Pixmap(30, 20, Pixmap.Format.RGBA8888);
        source.setColor(Color.BLUE);
        source.fill();
        PixmapIO.writePNG(new FileHandle(png), source);
        source.dispose();
        shadowOf(host.activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(png)));
        long end = System.nanoTime() + 5_000_000_000L;
        while (dialog.pickerBusy && System.nanoTime() < end) host.run(0.05f);
        assertFalse("picked image loaded", dialog.pickerBusy);
        host.tap(dialog.confirmX + dialog.confirmW / 2, dialog.confirmY + dialog.confirmH / 2);
        host.frames(2);
        assertFalse(dialog.active);

        int after = flags.getFlagIndex(nation.key, nation.color);
        assertTrue(String.valueOf(after), flags.customFlags.contains(after));
        assertEquals(after, menu.flagWidget.textureIndex);
        byte[] kept = gm.savedBytes;
        assertNotNull("flag PNG kept for the save", kept);
        Pixmap flag = new Pixmap(kept, 0, kept.length);
        assertEquals(30, flag.getWidth());
        assertEquals(Integer.toHexString(Color.rgba8888(Color.BLUE)), Integer.toHexString(flag.getPixel(15, 10)));
        flag.dispose();
        png.delete();
    }
}
