package ru.nortarex.david.cgs.game.actions;

import app.core.ScenarioHost;
import app.war.CountryTemplate;
import app.war.WarManager;
import game.country.Country;
import game.country.GameManager;
import game.country.LanguageManager;
import ru.nortarex.david.cgs.game.InputAction;

/**
 * Действие: игрок оплачивает 30 ед. влияния для объявления войны между двумя
 * другими странами (прокси-война).
 *
 * Механика:
 * - playerId — это страна, которая платит 30 влияния
 * - sourceColorKey — первая страна-участница войны
 * - targetColorKey — вторая страна-участница войны
 * - Вызывает WarManager.declareWar(src, tgt, null) напрямую
 */
public class ProxyWarAction extends InputAction {

    public int sourceColorKey; // Первая страна-участница войны
    public int targetColorKey; // Вторая страна-участница войны
    public int playerColorKey; // Страна игрока-инициатора

    /** Стоимость Прокси-Войны в ед. влияния. */
    public static final int PROXY_WAR_COST = 30;

    public ProxyWarAction(int playerId, int playerColorKey, int sourceColorKey, int targetColorKey) {
        this.playerId  = playerId;
        this.sourceColorKey = sourceColorKey;
        this.targetColorKey = targetColorKey;
        this.playerColorKey = playerColorKey;
    }

    public ProxyWarAction() {}

    @Override
    public String describe() {
        return "ProxyWar(initiator=" + Integer.toHexString(playerColorKey)
             + " source=" + Integer.toHexString(sourceColorKey)
             + " target=" + Integer.toHexString(targetColorKey) + ")";
    }

    // Результат выполнения
    public transient boolean  success;
    public transient String   resultMessage;

    @Override
    public void execute(GameManager gm) {
        WarManager wm = gm.world;
        if (wm == null) {
            success = false;
            resultMessage = LanguageManager.getString("action_no_warmgr");
            return;
        }

        if (sourceColorKey == targetColorKey || playerColorKey == targetColorKey
                || playerColorKey == sourceColorKey) {
            success = false;
            resultMessage = LanguageManager.getString("action_war_self");
            return;
        }

        // Проверяем, что такая война не существует
        if (wm.isActiveAt(sourceColorKey, targetColorKey)) {
            success = false;
            resultMessage = LanguageManager.getString("action_already_war");
            return;
        }

        // Проверяем, что обе страны существуют
        CountryTemplate ct1 = wm.getNation(sourceColorKey);
        if (ct1 == null) {
            success = false;
            resultMessage = LanguageManager.getString("action_unknown_target");
            return;
        }
        CountryTemplate ct2 = wm.getNation(targetColorKey);
        if (ct2 == null) {
            success = false;
            resultMessage = LanguageManager.getString("action_unknown_target");
            return;
        }

        // Проверяем, хватает ли у игрока влияния на страну-источник войны
        Country warInitiator = gm.countries.get(ct1.key);
	    Country payer = resolveSourceCountry(gm);
        if (warInitiator == null || payer == null) {
            success = false;
            return;
        }
        int currentInfluence = warInitiator.getInfluence(payer.getName() );
        if (currentInfluence < PROXY_WAR_COST) {
            success = false;
            resultMessage = LanguageManager.getString("proxy_war_not_enough_influence");
            return;
        }
        // Вычитаем влияние
        warInitiator.setInfluence(payer.getName() , currentInfluence - PROXY_WAR_COST);

        // Объявляем войну через стандартный путь WarManager
        WarManager.War war = wm.declareWar(sourceColorKey, targetColorKey, null);
        if (war != null) {
            success = true;
            resultMessage = LanguageManager.getString("proxy_war_declared")
                    .replace("{0}", ct1.getDisplayName())
                    .replace("{1}", war.to.getDisplayName());
        } else {
            // Возврат влияния при неудаче в механике прокси войны
            warInitiator.setInfluence(payer.getName() , currentInfluence);
            success = false;
            resultMessage = LanguageManager.getString("action_no_shared_border");
        }

        ScenarioHost.log.log("InputAction", describe() + " → " + resultMessage);
    }
}
