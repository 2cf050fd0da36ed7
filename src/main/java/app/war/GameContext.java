package app.war;

public class GameContext extends com.badlogic.gdx.Game {
    public void create() {}
}
