package app.util2;

/**
 * Declares no members; it only re-exposes whatever InputHandler provides.
 * InputHandler was a kotlin-stdlib facade part, package-private in kotlin.collections, which cannot be
 * extended from here.
 */
public class BaseUtils {
}
