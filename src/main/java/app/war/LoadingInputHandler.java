package app.war;

// Swallows all input while the loading screen is shown
public final class LoadingInputHandler extends com.badlogic.gdx.InputAdapter {

    /**
     * Returning true from each handler marks the event as consumed.
     */
    @Override
    public final boolean touchDown(int x, int y, int p, int b) {
        return true;
    }

    @Override
    public final boolean touchUp(int x, int y, int p, int b) {
        return true;
    }

    @Override
    public final boolean keyDown(int k) {
        return true;
    }
}
