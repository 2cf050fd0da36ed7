/*
 * Keeps a reference to the given game screen and nothing more.
 */
package app.war;

public final class DiplomacyHelperE {
    public final GameScreen screen;

    public DiplomacyHelperE(GameScreen screen2) {
        this.screen = screen2;
    }
}
