/*
 * On confirmation, posts a UiCallbackTask of kind 10 that carries this callback and the chosen
 * colour to the libGDX render thread; cancelling does nothing.
 */
package app.war;

import app.colorpicker.ConfirmDialog;
import com.badlogic.gdx.Gdx;

public final class CountryCreateCallback implements ConfirmDialog.ConfirmListener {
    public final MapEditorInputHandler handler;
    public final String color;
    public CountryCreateCallback(MapEditorInputHandler h, String color) { handler = h; this.color = color; }
    @Override public void onConfirm() {
        final String c = color;
        Gdx.app.postRunnable(new UiCallbackTask(CountryCreateCallback.this, 10, c));
    }
    @Override public void onCancel() {}
}
