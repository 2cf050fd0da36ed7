package ui;

import com.badlogic.gdx.graphics.Color;

/**
 * The menu bar's panel background: the {@link ButtonBackground} box in the bar colours, with
 * small corners and a thin border, for the top bar, the army strip and the prompt box.
 */
public final class PanelBackground extends ButtonBackground {
    public PanelBackground(Color top, Color bottom, Color border) {
        super(top, bottom, border, 4, 1);
    }
}
