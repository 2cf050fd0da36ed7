package app.util;

import app.core.ScenarioHost;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;

/** Clears the screen at the start of a frame. */
public final class GlClear {
    private GlClear() {
    }

    /** Clears the colour buffer to {@code color}. */
    public static void clear(Color color) {
        ScenarioHost.gl.glClearColor(color.r, color.g, color.b, color.a);
        ScenarioHost.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
    }
}
