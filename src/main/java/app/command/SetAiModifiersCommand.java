/*
 * Stores three AI tuning values in the shared game manager and echoes them back in one success
 * message.
 */
package app.command;

import game.country.GameManager;

public final class SetAiModifiersCommand implements GameApi.Command {
    private final float aggressiveness;
    private final float battleBuff;
    private final float developmentBuff;

    public SetAiModifiersCommand(float aggressiveness, float battleBuff, float developmentBuff) {
        this.aggressiveness = aggressiveness;
        this.battleBuff = battleBuff;
        this.developmentBuff = developmentBuff;
    }

    @Override
    public String execute() {
        GameManager gm = GameManager.getInstance();
        // Each assignment sits inside the string concatenation, so the fields are written left to
        // right while the message is built, and the message shows the stored values;
        // aggressiveness goes into gm.addCountry.
        return GameApi.successJson("AI modifiers set: aggressiveness=" + (gm.addCountry = aggressiveness)
                + ", battleBuff=" + (gm.playerMilScale = battleBuff)
                + ", developmentBuff=" + (gm.aiIncomeScale = developmentBuff));
    }
}
