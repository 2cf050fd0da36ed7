/*
 * Makes a named country the puppet of the resolving source country when enough influence, or a
 * strong relation plus a strength lead, allows it. It then links both countries into an alliance,
 * and logs in every case where both countries resolve.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.ScenarioHost;
import game.country.Country;
import game.country.GameManager;
import ru.nortarex.david.cgs.game.InputAction;

/**
 * Прямое действие установки Кукольного Состояния (Puppet) для страны.
 */
public class PuppetAction extends InputAction {

    public String targetCountryName;

    public PuppetAction(int playerId, String targetCountryName) {
        this.playerId = playerId;
        this.targetCountryName = targetCountryName;
    }

    public PuppetAction() {
    }

    @Override
    public String describe() {
        return "Puppet(target=" + targetCountryName + ")";
    }

    @Override
    public void execute(GameManager gm) {
        Country source = resolveSourceCountry(gm);
        if (source == null) return;

        Country target = gm.countries.get(targetCountryName);
        if (target == null) return;

        int relation = target.getAiRelation(source.getName() );
        int influence = target.getInfluence(source.getName() );

        // Either 100 influence suffices, or a relation of at least 90 combined with more than
        // twice the target's strength. For example, strength 250 against 120 qualifies, since 250
        // > 240.
        boolean canPuppet = influence >= 100 || (relation >= 90 && (source.calculateTotalStrength() > target.calculateTotalStrength() * 2));

        if (canPuppet && !target.isPuppet()) {
            target.setPuppet(true, source.getName() );
            target.setAlly(true);
            target.setInfluence(source.getName() , influence - 100); // Стоит 100 влияния

            // Если инициатор не состоит в альянсе, он становится лидером собственного альянса
            if (!source.isAlly()) {
                source.setAlly(true);
                // A source outside any alliance is first made leader of its own, before the target
                // is attached to the source's alliance leader.
                source.setAllyOfCountryName(source.getName() );
            }
            // Сателлит присоединяется к альянсу лидера инициатора
            target.setAllyOfCountryName(source.getAllianceLeaderName());
        }

        ScenarioHost.log.log("InputAction", describe());
    }
}
