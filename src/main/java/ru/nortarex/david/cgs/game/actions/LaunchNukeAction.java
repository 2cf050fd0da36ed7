/*
 * Carries one missile launch from a silo cell to a target cell between two countries identified by
 * colour keys. execute spends one warhead of the resolved source country, then bumps the use
 * counter on the matching launcher in the war manager's list. It then starts the missile animation
 * and logs the description.
 */
package ru.nortarex.david.cgs.game.actions;

import app.audio.Game;
import app.core.ScenarioHost;
import app.war.WarManager;
import game.country.Country;
import game.country.GameManager;
import ru.nortarex.david.cgs.game.InputAction;

public class LaunchNukeAction extends InputAction {

	// ── Координаты и параметры запуска ──────────────────────────────
	public int  siloX, siloY;       // Координаты шахты-источника
	public int  targetX, targetY;   // Координаты цели
	public int  ownerColorKey;      // Цвет-ключ страны-владельца
	public int  targetColorKey;     // Цвет-ключ страны-цели

	public LaunchNukeAction() {}

	public LaunchNukeAction(int playerId, int siloX, int siloY,
	                        int targetX, int targetY,
	                        int ownerColorKey, int targetColorKey) {
		this.playerId       = playerId;
		this.siloX          = siloX;
		this.siloY          = siloY;
		this.targetX        = targetX;
		this.targetY        = targetY;
		this.ownerColorKey  = ownerColorKey;
		this.targetColorKey = targetColorKey;
	}

	@Override
	public String describe() {
		return "LaunchNuke(player=" + Integer.toHexString(ownerColorKey)
				+ " from " + siloX + "," + siloY
				+ " to "   + targetX + "," + targetY + ")";
	}

	@Override
	public void execute(GameManager gm) {
		WarManager wm = gm.world;
		if (wm == null) return;

		// 1. Списываем одну ядерную боеголовку у страны
		Country attacker = resolveSourceCountry(gm);
		// An unresolved source country skips the warhead check, and the launch still goes ahead. A
		// resolved country with zero or fewer warheads aborts before any counter or missile
		// changes.
		if (attacker != null && attacker.nuclearWeapons <= 0) return;
		if (attacker != null) attacker.nuclearWeapons -= 1;

		// 2. Увеличиваем счётчик использованных запусков у шахты
		for (int i = 0; i < wm.clickMarkersFallback.size(); i++) {
			WarManager.Launcher l = wm.clickMarkersFallback.get(i);
			// A launcher matches only when its position and owner key all agree. Only the first
			// match is counted, and with no match the missile still flies.
			if (l.x == siloX && l.y == siloY && l.ownerColorKey == ownerColorKey) {
				l.launchesUsed++;
				break;
			}
		}

		// 3. Запускаем визуальную ракету
		Game.getInstance().launchMissile(
			siloX, siloY, targetX, targetY,
			ownerColorKey, targetColorKey);

		ScenarioHost.log.log("InputAction", describe());
	}
}
