/*
 * Turns pointer, wheel and key events into editor actions on the screen it holds. touchDown
 * classifies the first finger's touch as a button press, list drag, paint stroke, map pan or tap,
 * using where it lands, the mouse button and the current tool. touchDragged and touchUp then act
 * on that stored gesture, so they rely on the touchDown of the same pointer having run first. A
 * second finger during a paint, pan or tap turns the gesture into a pinch, which keeps control
 * until both fingers are up. The handler writes the screen's scroll, hover, pressed-button and
 * tool fields directly.
 */
package app.war;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;

import app.core.ScenarioHost;
import app.growth.TerrainType;

/**
 * Touch, mouse and key input of {@link MapEditorScreen}. One finger presses buttons, scrolls and
 * picks list rows, and uses the current tool on the map; two fingers pinch-zoom and move the map
 * (a stroke begun by the first finger is taken back); the right or middle mouse button moves the
 * map and the wheel zooms it or scrolls the list. The dialogs take input themselves while open.
 */
public final class MapEditorInputHandler extends InputAdapter {

    /**
     * Gesture codes kept in gesture; only pointer 0 chooses among them, pointer 1 can only switch
     * to PINCH, and touchUp returns to NONE.
     */
    private static final int NONE = 0, BUTTON = 1, LIST = 2, PAINT = 3, PAN = 4, PINCH = 5, TAP = 6;

    public final MapEditorScreen screen;

    /** What the touch of the first finger is doing. */
    private int gesture = NONE;
    /**
     * Per pointer (0 and 1): whether it is down and its last screen position; the pinch reads both
     * slots.
     */
    private final boolean[] down = new boolean[2];
    private final float[] touchX = new float[2], touchY = new float[2];
    /**
     * startX/startY is where pointer 0 went down and is used for the tap slop and list scrolling;
     * lastX/lastY is the previous drag point and is used for pan deltas.
     */
    private float startX, startY, lastX, lastY;
    /** The finger left the tap slop, so it drags rather than taps. */
    private boolean moved;
    /**
     * The list offset when the drag began; a drag sets the offset from this plus the total finger
     * travel, so small per-event errors do not add up.
     */
    private float listStartOffset;
    /**
     * pinchDistance and pinchZoom are fixed at pinch start so the target zoom is absolute;
     * pinchMidX/Y is the midpoint at the last update, so panning follows each step.
     */
    private float pinchDistance, pinchZoom, pinchMidX, pinchMidY;

    public MapEditorInputHandler(MapEditorScreen screen) {
        this.screen = screen;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // Pointers beyond the second are consumed without effect.
        if (pointer > 1) return true;
        down[pointer] = true;
        touchX[pointer] = screenX;
        touchY[pointer] = screenY;
        // A second finger becomes a pinch only while the first is painting, panning or tapping on
        // the map; over a button or the list it just records its position.
        if (pointer == 1) {
            if (down[0] && (gesture == PAINT || gesture == PAN || gesture == TAP)) {
                // beginStroke recorded an undo step before the first dab, so cancelling rolls the
                // layer back to how it was before the first finger touched.
                if (gesture == PAINT) screen.cancelStroke();
                startPinch();
            }
            return true;
        }
        // Every first-finger touch starts a fresh gesture with no slop movement.
        startX = lastX = screenX;
        startY = lastY = screenY;
        moved = false;
        gesture = NONE;

        // Buttons are tested first, then the list, then the map area, so a button always wins
        // where areas overlap.
        MapEditorScreen.EditorButton b = screen.buttonAt(screenX, screenY);
        if (b != null) {
            gesture = BUTTON;
            screen.pressedButton = b.id;
            return true;
        }
        if (screen.inList(screenX, screenY)) {
            gesture = LIST;
            listStartOffset = screen.scrollOffset;
            return true;
        }
        // Touches on bars or the panel header outside any button or the list do nothing but are
        // still reported as handled.
        if (!screen.inMap(screenX, screenY)) return true;
        screen.hoverX = screenX;
        screen.hoverY = screenY;
        // Right and middle mouse buttons always pan, whatever tool is chosen.
        if (button == Input.Buttons.RIGHT || button == Input.Buttons.MIDDLE || screen.tool == MapEditorScreen.EditTool.PAN) {
            gesture = PAN;
        } else if (screen.tool == MapEditorScreen.EditTool.BRUSH || screen.tool == MapEditorScreen.EditTool.ERASER) {
            // beginStroke returns false when no colour is chosen (after showing a toast), which
            // leaves NONE so the drag does nothing.
            gesture = screen.beginStroke(screenX, screenY) ? PAINT : NONE;
        } else {
            // Fill and picker act on release, so a drag can still turn the touch into a pan.
            gesture = TAP;
        }
        return true;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        if (pointer > 1) return true;
        touchX[pointer] = screenX;
        touchY[pointer] = screenY;
        // While pinching, moving either finger updates the pinch.
        if (gesture == PINCH) {
            updatePinch();
            return true;
        }
        if (pointer != 0) return true;
        // The slop is eight scaled pixels on either axis; once exceeded, moved stays true until
        // the next touchDown.
        if (Math.abs(screenX - startX) > Ui.scale(8) || Math.abs(screenY - startY) > Ui.scale(8)) moved = true;
        switch (gesture) {
            case LIST:
                // Dragging the finger up scrolls down: with a start offset of 100 and the finger
                // 30 px higher, the offset becomes 130, clamped to 0..maxScroll.
                screen.scrollOffset = Math.max(0, Math.min(screen.maxScroll, listStartOffset - (screenY - startY)));
                break;
            case PAINT:
                screen.continueStroke(screenX, screenY);
                break;
            case TAP:
                // A drag that starts as a fill or pick tap moves the map instead.
                if (moved) gesture = PAN;
                break;
            case PAN:
                // Pans by the movement since the previous drag event, not since touchDown.
                screen.panBy(screenX - lastX, screenY - lastY);
                break;
            default:
                break;
        }
        lastX = screenX;
        lastY = screenY;
        screen.hoverX = screenX;
        screen.hoverY = screenY;
        return true;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        if (pointer > 1) return true;
        down[pointer] = false;
        // A pinch swallows every touchUp, so lifting one finger never fires a tap, fill or button.
        if (gesture == PINCH) {
            // The rest of the gesture is ignored until every finger is up.
            if (!down[0] && !down[1]) gesture = NONE;
            return true;
        }
        // A second finger lifting outside a pinch has nothing to finish.
        if (pointer != 0) return true;
        // The gesture is read once and cleared first, so every branch below leaves the handler
        // idle.
        int g = gesture;
        gesture = NONE;
        switch (g) {
            case BUTTON: {
                MapEditorScreen.EditorButton b = screen.buttonAt(screenX, screenY);
                int pressed = screen.pressedButton;
                screen.pressedButton = -1;
                // A button fires only if the release is over the same button that was pressed;
                // sliding off cancels the press.
                if (b != null && b.id == pressed) screen.onButton(b.id);
                break;
            }
            case LIST:
                // Only a touch that stayed within the slop selects; rowAt gives -1 for gaps and
                // outside rows, and selectRow ignores that.
                if (!moved) screen.selectRow(screen.rowAt(screenY));
                break;
            case PAINT:
                screen.endStroke();
                break;
            case TAP:
                if (screen.tool == MapEditorScreen.EditTool.FILL) screen.fillAt(screenX, screenY);
                else if (screen.tool == MapEditorScreen.EditTool.PICKER) pickAt(screenX, screenY);
                break;
            default:
                break;
        }
        // Cleared on every first-finger release, so the pressed look never sticks.
        screen.pressedButton = -1;
        return true;
    }

    private void startPinch() {
        gesture = PINCH;
        // The floor of 1 keeps the division in updatePinch finite when both fingers start on the
        // same point.
        pinchDistance = Math.max(1f, distance());
        pinchZoom = screen.zoom;
        pinchMidX = (touchX[0] + touchX[1]) / 2f;
        pinchMidY = (touchY[0] + touchY[1]) / 2f;
    }

    /** Zooms by the change of the finger distance and moves the map with the fingers' midpoint. */
    private void updatePinch() {
        float midX = (touchX[0] + touchX[1]) / 2f, midY = (touchY[0] + touchY[1]) / 2f;
        // Example: the pinch starts at distance 100 and zoom 2, now at 150, so target = 3; passing
        // target / current zoom makes zoomAt land on 3 (within its clamp) instead of compounding.
        float target = pinchZoom * distance() / pinchDistance;
        screen.zoomAt(pinchMidX, pinchMidY, target / screen.zoom);
        screen.panBy(midX - pinchMidX, midY - pinchMidY);
        pinchMidX = midX;
        pinchMidY = midY;
    }

    private float distance() {
        float dx = touchX[1] - touchX[0], dy = touchY[1] - touchY[0];
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Picks the colour under the point: selects the country, terrain type or growth colour that
     * has it. A political colour no country has offers to make a country of it.
     */
    public void pickAt(float screenX, float screenY) {
        int pixel = screen.pixelUnder(screenX, screenY);
        // getPixel gives RGBA8888, so dropping the low byte leaves 0xRRGGBB; for example
        // 0xFF8000FF becomes 0xFF8000.
        int rgb = pixel >>> 8;
        String hex = MapEditorScreen.toHex(rgb);
        // Alpha below 10 counts as no colour, such as cleared terrain or growth pixels and
        // anything outside the map (pixelUnder gives 0 there).
        boolean empty = (pixel & 0xFF) < 10;
        switch (screen.mode) {
            case POLITICAL: {
                // White is "no country" to the game, and neither white nor black may be a country.
                if (empty || rgb == 0xFFFFFF || rgb == 0) {
                    screen.toast.show(MapEditorScreen.text("editor_map_no_country_here", "No country here"));
                    return;
                }
                MapEditorScreen.Country c = screen.countryByColor(hex);
                if (c != null) {
                    screen.selectCountry(c);
                    screen.focusedCountry = c;
                    screen.tool = MapEditorScreen.EditTool.BRUSH;
                    return;
                }
                String message = MapEditorScreen.text("editor_map_create_from_color", "No country has %s. Create one?");
                screen.confirmDialog.show(MapEditorScreen.text("editor_map_add_country_title", "New country"),
                        message.contains("%s") ? String.format(message, hex) : message + " " + hex,
                        new CountryCreateCallback(this, hex));
                return;
            }
            case LANDSCAPE:
                if (!empty) {
                    for (TerrainType t : screen.terrains) {
                        // Terrain colours are compared on RGB only, ignoring any high byte in the
                        // stored int.
                        if ((t.color & 0xFFFFFF) == rgb) {
                            screen.selectTerrain(t);
                            screen.tool = MapEditorScreen.EditTool.BRUSH;
                            return;
                        }
                    }
                }
                break;
            default:
                if (!empty) {
                    for (MapEditorScreen.ColorEntry e : screen.colorEntries) {
                        // colorToRgb gives an opaque pixel, so OR-ing 0xFF into the read pixel
                        // lets a partly transparent growth pixel match its entry.
                        if (MapEditorScreen.colorToRgb(e.hex) == (pixel | 0xFF)) {
                            screen.selectColorEntry(e);
                            screen.tool = MapEditorScreen.EditTool.BRUSH;
                            return;
                        }
                    }
                }
                break;
        }
        // Landscape and growth reach here when the pixel is empty or no entry matched; political
        // always returns earlier.
        screen.toast.show(MapEditorScreen.text("editor_map_no_entry_for_color", "No entry has this colour") + ": " + hex);
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        screen.hoverX = screenX;
        screen.hoverY = screenY;
        return true;
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
        // Wheel events carry no position, so the current pointer position decides the target.
        int x = ScenarioHost.input.getX(), y = ScenarioHost.input.getY();
        if (screen.inList(x, y)) {
            // One notch scrolls one row plus its gap, clamped like a drag.
            screen.scrollOffset = Math.max(0, Math.min(screen.maxScroll, screen.scrollOffset + amountY * (screen.rowHeight + screen.rowGap)));
            return true;
        }
        if (screen.inMap(x, y)) {
            // One wheel notch zooms by a fifth.
            screen.zoomAt(x, y, (float) Math.pow(1.2, -amountY));
            return true;
        }
        // A wheel over the bars or panel outside the list is left for other processors.
        return false;
    }

    @Override
    public boolean keyDown(int keycode) {
        boolean ctrl = ScenarioHost.input.isKeyPressed(Input.Keys.CONTROL_LEFT) || ScenarioHost.input.isKeyPressed(Input.Keys.CONTROL_RIGHT);
        switch (keycode) {
            case Input.Keys.BACK:
            case Input.Keys.ESCAPE:
                screen.requestClose();
                return true;
            case Input.Keys.Z:
                // Plain Z and S are not handled, so only the Ctrl combinations act.
                if (!ctrl) return false;
                screen.onButton(MapEditorScreen.BTN_UNDO);
                return true;
            case Input.Keys.S:
                if (!ctrl) return false;
                screen.onButton(MapEditorScreen.BTN_SAVE);
                return true;
            case Input.Keys.LEFT_BRACKET:
                // The bracket keys work without a modifier; onButton clamps the size.
                screen.onButton(MapEditorScreen.BTN_BRUSH_SMALLER);
                return true;
            case Input.Keys.RIGHT_BRACKET:
                screen.onButton(MapEditorScreen.BTN_BRUSH_BIGGER);
                return true;
            default:
                return false;
        }
    }
}
