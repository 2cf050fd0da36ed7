package render;

import app.war.RenderState;

/**
 * Something that renders on request. {@code app.war.UiTask} kind 10, run on the render thread,
 * hands the host's {@link #dispatcher} a {@link RenderState} of kind 5 that carries this host.
 */
public class RenderHost {
    /** Receives the render contexts handed to a host. */
    public interface Dispatcher {
        void dispatch(RenderState state);
    }

    public final Dispatcher dispatcher;

    public RenderHost(Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }
}
