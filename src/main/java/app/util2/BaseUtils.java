package app.util2;

/**
 * Declares no members; it only re-exposes whatever InputHandler provides.
 */
public class BaseUtils extends InputHandler {
}
