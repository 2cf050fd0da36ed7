/*
 * Screen that shows the save/load slot stage over a background image, using a projection whose
 * origin is at the top left. show and resize both rebuild the stage, clearing the previous stage's
 * slots each time. render clears the screen, updates the stage, and draws the background and then
 * the stage within one batch block. The stage is given a TaskRunnable of kind 0, which calls
 * game.goBack() when run.
 */
package app.war;

import app.assets.GameImages;
import app.assets.ImageEntry;
import app.assets.ImageManager;
import app.ui.SaveLoadScreen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.utils.ScreenUtils;
import com.badlogic.gdx.math.Matrix4;

public final class MapEditorScreen2 extends ScreenAdapter {

    public static final Color BACKGROUND_COLOR = new Color(0.04f, 0.04f, 0.10f, 1f);

    /**
     * Neither this nor game is assigned in this class, so both must be set before show or render
     * run.
     */
    public SpriteBatch spriteBatch;
    public Matrix4 projection;
    public GameContext game;
    public SaveLoadScreen stage;

    @Override
    public void show() {
        rebuildStage();
        Gdx.input.setInputProcessor(new InputHandler(this, 2));
    }

    @Override
    public void dispose() {
        if (stage != null) stage.clearSlots();
    }

    @Override
    public void render(float delta) {
        ScreenUtils.clear(BACKGROUND_COLOR);

        // Update animations
        stage.update(delta);

        // Background sprites
        spriteBatch.setProjectionMatrix(projection);
        spriteBatch.begin();
        ImageEntry bg = ImageManager.getImage(GameImages.background0);
        bg.drawScaled(spriteBatch, 0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        stage.draw(spriteBatch);
        spriteBatch.end();
    }

    @Override
    public void resize(int width, int height) {
        ScreenMetrics.screenWidth = width;
        ScreenMetrics.screenHeight = height;
        // The projection is rebuilt here, so render depends on resize having run at least once.
        updateProjection();
        rebuildStage();
    }

    public void rebuildStage() {
        if (stage != null) stage.clearSlots();
        
        stage = new SaveLoadScreen(game, false, new TaskRunnable(0, this));
    }

    public void updateProjection() {
        int w = Gdx.graphics.getWidth();
        int h = Gdx.graphics.getHeight();
        projection = new Matrix4();
        projection.setToOrtho2D(0, 0, w, h);
        // These two entries flip the y axis: ndc y = -2y/h + 1. So y = 0 maps to the top edge (1)
        // and y = h maps to the bottom (-1).
        projection.val[5] = -2f / h;
        projection.val[13] = 1;
    }
}
