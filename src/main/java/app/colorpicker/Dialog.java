package app.colorpicker;

import app.audio.SoundManager;
import app.core.ScenarioHost;
import app.war.GovernmentNameInputListener.NameStepListener.RegimeChoiceStep.PendingRegimeForm;
import app.war.GovernmentsEditorScreen;
import game.country.GovernmentForm;

import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;

/**
 * Modal list of options with a Cancel button: the last step of the governments editor's "new
 * form" flow, where the regime of the new form is picked. The editor screen draws it and stores the
 * option rows and the cancel box here each frame; this class takes the touches while it is the
 * input processor (installed through UiTask kind 4) and hands input back when it closes.
 */
public final class Dialog extends InputAdapter {

    public boolean active = false;
    public String title = "";
    /** Regime keys, one row each; the chosen one becomes the new form's regime. */
    public String[] options = new String[0];
    /** The names collected by the earlier steps of the flow. */
    public PendingRegimeForm listener;
    public InputProcessor previousProcessor;

    /** Seconds since the dialog opened; the editor fades and scales the box in over 0.2 s. */
    public float elapsed = 0f;
    /** The option row held down, or -1. */
    public int selectedOption = -1;
    public boolean cancelPressed = false;
    /** The option that was chosen, or -1 while none is. */
    public int selectedIndex = -1;
    /** True once an option was chosen, false when the dialog was cancelled. */
    public boolean confirmed = false;

    // Layout as last drawn by the editor
    public int boxX, boxY, boxWidth, boxHeight;
    public int rowHeight;
    public int optionWidth;
    public int[] optionYs;
    public int cancelX, cancelY, cancelWidth, cancelHeight;

    /** Scratch colour for the faded tints the editor draws with. */
    public final Color tint = new Color();

    @Override
    public boolean keyDown(int keycode) {
        if (!active) return false;
        // Escape and Android back cancel; every other key is swallowed while the dialog is up.
        if (keycode == 111 || keycode == 4) {
            SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
            close();
        }
        return true;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        if (!active) return false;
        // A press only arms a row or Cancel; touchUp acts if the release lands on the same one.
        selectedOption = optionAt(screenX, screenY);
        cancelPressed = selectedOption == -1 && inside(screenX, screenY, cancelX, cancelY, cancelWidth, cancelHeight);
        return true;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        return active;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        if (!active) return false;
        int pressed = selectedOption;
        boolean cancel = cancelPressed;
        selectedOption = -1;
        cancelPressed = false;
        if (pressed != -1 && optionAt(screenX, screenY) == pressed) {
            SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
            selectedIndex = pressed;
            confirmed = true;
            close();
            createForm(options[pressed]);
        } else if (cancel && inside(screenX, screenY, cancelX, cancelY, cancelWidth, cancelHeight)) {
            SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
            close();
        }
        return true;
    }

    /** Hides the dialog and gives input back to the processor it replaced. */
    public final void close() {
        active = false;
        if (ScenarioHost.input.getInputProcessor() == this) {
            ScenarioHost.input.setInputProcessor(previousProcessor);
        }
    }

    /** The option row under the point, or -1. Rows exist only once the editor has drawn them. */
    public final int optionAt(int x, int y) {
        if (optionYs == null) return -1;
        int rowX = boxX + (boxWidth - optionWidth) / 2;
        for (int i = 0; i < optionYs.length && i < options.length; i++) {
            if (inside(x, y, rowX, optionYs[i], optionWidth, rowHeight)) return i;
        }
        return -1;
    }

    private static boolean inside(int x, int y, int rx, int ry, int rw, int rh) {
        return x >= rx && x <= rx + rw && y >= ry && y <= ry + rh;
    }

    /**
     * Adds the custom form the flow has collected: id from step 1, English and Russian names from
     * steps 2 and 3 (PendingRegimeForm keeps the Russian one in its regime field), and the chosen
     * regime. Its tax, military and conscription ranges start as those of the first built-in form
     * of that regime. The new form is registered, appended to the editor's list and selected.
     */
    private void createForm(String regimeKey) {
        PendingRegimeForm pending = listener;
        if (pending == null) return;
        GovernmentsEditorScreen screen = pending.owner.owner.owner.screen;
        GovernmentForm.Regime regime = GovernmentForm.Regime.fromString(regimeKey);
        GovernmentForm template = GovernmentForm.getDefault();
        for (GovernmentForm f : GovernmentForm.getDefaultForms()) {
            if (f.regime == regime) {
                template = f;
                break;
            }
        }
        GovernmentForm form = new GovernmentForm(pending.nation, pending.leader, regime,
                template.minTaxes, template.maxTaxes, template.minMilitarySpending,
                template.maxMilitarySpending, template.minConscription, template.maxConscription);
        form.displayNameRU = pending.regime;
        GovernmentForm.registerCustomForm(form);
        screen.governments.add(form);
        screen.selectedIndex = screen.governments.size() - 1;
        screen.updateLayout();
    }
}
