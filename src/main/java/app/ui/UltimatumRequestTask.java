/*
 * Closes the ultimatum dialog and opens map painting on the target province, seeded with the
 * current demanded territories. When the painting is applied, the chosen set replaces the demands,
 * and any non-empty set switches annexation on and puppet mode and gold off.
 */
package app.ui;

import app.war.GameScreen;

import java.util.HashSet;

public final class UltimatumRequestTask implements Runnable {

    public final UltimatumDialog owner;

    public UltimatumRequestTask(UltimatumDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        GameScreen screen = GameScreen.instance;
        // Without a game screen or a target province nothing happens and the dialog stays open.
        if (screen == null || owner.targetProvince == null) return;
        owner.setOpen(false);
        int c = owner.targetProvince.id;
        screen.startPainting(c, c, "ultimatum", owner.demandedTerritories, new GameScreen.EditorListener() {
            @Override
            public final void onApply(HashSet list) {
                owner.demandedTerritories.clear();
                owner.demandedTerritories.addAll(list);
                // An empty selection switches annexation off.
                owner.annexed = !owner.demandedTerritories.isEmpty();
                if (owner.annexed) {
                    owner.puppetMode = false;
                    owner.goldDemand = false;
                }
                owner.refreshButtons();
            }

            @Override
            public final void onClear() {
            }
        });
    }
}
