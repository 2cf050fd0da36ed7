package fx;

/**
 * A visual effect slot of the game screen, which keeps a primary, a secondary, a tertiary and a
 * cursor effect. Its callers only hold it; no behaviour of its own is known from them.
 */
public class Effect {
}
