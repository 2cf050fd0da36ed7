/*
 * Holds the game screen it is built with and does nothing else.
 */
package app.war;

public final class DiplomacyHelperD {
    public final GameScreen screen;

    public DiplomacyHelperD(GameScreen screen2) {
        this.screen = screen2;
    }
}
