package app.war;

/**
 * A small context handed along with map updates, chosen by {@link #kind}. Kind 0 is the world's
 * own ({@code WarManager.renderContext}): {@link #relations} is the world, which the border flood
 * fill asks whether two countries are at war ({@code isActiveAt}). Other kinds carry the
 * {@link #payload} they were made with for the task that dispatches them.
 */
public final class RenderState {
    public final int kind;
    public final Object payload;
    /** The world whose relations decide borders; the payload for kind 0, else null. */
    public final Object relations;

    public RenderState(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
        this.relations = kind == 0 ? payload : null;
    }
}
