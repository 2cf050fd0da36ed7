/*
 * Carries out a confirmed peace proposal for one war. It sends a PeaceAction between the war's two
 * countries with the stored duration through the screen, then updates the war's history entry when
 * map data is loaded. Last, it hides the peace conference panel in every case.
 */
package app.war;

import java.util.ArrayList;
import ru.nortarex.david.cgs.game.actions.PeaceAction;

public final class PeaceProposalTask implements PeaceConfirmListener {
    public final PeaceHandler handler;
    public final WarManager.War war;
    public final int duration;

    public PeaceProposalTask(PeaceHandler peaceHandler, WarManager.War w, int i) {
        this.handler = peaceHandler;
        this.war = w;
        this.duration = i;
    }

    @Override
    public final void run() {
        PeaceHandler peaceHandler = this.handler;
        WarManager.War war2 = this.war;
        PeaceAction peaceAction = new PeaceAction(0, war2.from.id, war2.to.id, true, this.duration);
        peaceHandler.screen.performAction(peaceAction);
        // Only when map data exists, this war's history entry is marked neither active nor
        // finished and this war's elapsed time is set to 30.
        if (peaceHandler.screen.mapData != null) {
            ArrayList<WarManager.War> list = peaceHandler.screen.mapData.history;
            // remove returns false when the war is not in the history, and the two flags are then
            // left unchanged, while the cooldown below is still set.
            if (list.remove(war2)) {
                war2.peaceOffered = false;
                war2.finished = false;
            }
            this.war.peaceCooldown = 30.0f;
        }
        peaceHandler.screen.peaceConferencePanel.setVisible(false);
    }
}
