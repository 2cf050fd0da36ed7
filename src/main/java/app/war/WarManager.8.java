package app.war;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.core.AppContext;
import app.reflect.MathUtil;
import game.country.Country;
import game.country.GameManager;
import app.audio.Statistics;

public final class WarManager {

	public int[][] ownerGrid2;
	public int[][] ownerGrid;
	public int[] colorBuffer;
	public HashMap<Integer, CellInfo> countries;
	public final HashSet<Integer> humanColors = new HashSet<>();
	public boolean suppressDeltas = false;
	public final Set<Integer> trackedColorKeys = ConcurrentHashMap.newKeySet();
	public final CopyOnWriteArrayList<ArmyMarker> armies;

	/**
	 * The color is recorded even when countries is null or has no entry, so only an existing
	 * CellInfo gets its flag set here.
	 */
	public final void registerHumanColor(int colorKey) {
		humanColors.add(colorKey);
		CellInfo ci = (countries != null) ? countries.get(colorKey) : null;
		if (ci != null) ci.humanControlled = true;
		AppContext.log.info("WarManager", "Registered human player color: #" + Integer.toHexString(colorKey) + " (total: " + humanColors.size() + ")");
	}

	public final void planClicks(int team, int mx, int my, int clicks) {
		// Orders are accepted only on a cell the team already owns.
		if (ownerGrid2[my][mx] != team) return;
		ArmyMarker nearest = null;
		float dmin = Float.MAX_VALUE;
		// Nearest own army within 12 cells
		for (ArmyMarker a : armies) {
			if (a.ownerColorKey != team) continue;
			float dx = a.x - mx, dy = a.y - my;
			float d = dx * dx + dy * dy;
			if (d <= 144 && d < dmin) { dmin = d; nearest = a; }
		}
		if (nearest != null) {
			if (nearest.planned) nearest.plannedClicks += clicks;
			else {
				if (nearest.plannedClicks < nearest.clicks) nearest.plannedClicks = nearest.clicks;
				nearest.plannedClicks += clicks;
			}
			// Planned clicks never exceed 1200, whichever branch added them.
			if (nearest.plannedClicks > 1200) nearest.plannedClicks = 1200;
		}
		else {
			// With no own army in range, a new marker starts with 0 clicks and carries only the
			// planned amount.
			ArmyMarker a = new ArmyMarker(mx, my, team, 0);
			a.planned = true;
			a.plannedClicks = clicks;
			armies.add(a);
		}
	}

	/**
	 * Resolves casualties between two countries.
	 */
	public final void resolveBattle(BattleResult br, boolean attackerFirst, int attackerKey, int defenderKey, CombatModifier mod) {
		// While deltas are suppressed, no country is changed and br is left untouched.
		if (suppressDeltas) return;
		CellInfo attCi = countries.get(attackerKey);
		CellInfo defCi = countries.get(defenderKey);
		if (attCi == null || defCi == null) return;
		Country attC = GameManager.getInstance().countries.get(attCi.key);
		Country defC = GameManager.getInstance().countries.get(defCi.key);
		if (attC == null || defC == null) return;

		long ai = attC.getInfantry(), aa = attC.getArtillery();
		long at = attC.getTanks(), ap = attC.getAircraft();
		long di = defC.getInfantry(), da = defC.getArtillery();
		long dt = defC.getTanks(), dp = defC.getAircraft();

		// From turn 1500 on, the second coefficient table is used.
		final boolean isPostApoc = GameManager.getInstance().turnCount >= 1500;

		// o*Raw: attacker's strength against each enemy unit type, d*Raw: defender's strength against each
		float oInfRaw, oArtRaw, oTankRaw, oAirRaw;
		float dInfRaw, dArtRaw, dTankRaw, dAirRaw;
		if (!isPostApoc) {
			// Wartime power
			oInfRaw = 0.000225f * Math.max(0, ai) + 0.0225f * Math.max(0, aa) + 0.0009f * Math.max(0, at);
			oTankRaw = 0.0009f * Math.max(0, ap) + 0.000225f * Math.max(0, at) + 0.00225f * Math.max(0, aa) + 2.25e-05f * Math.max(0, ai);
			oArtRaw = 0.0009f * Math.max(0, ap) + 0.00045f * Math.max(0, at) + 0.0045f * Math.max(0, aa) + 4.5e-05f * Math.max(0, ai);
			oAirRaw = 0.00045f * Math.max(0, ap);

			dInfRaw = 0.000225f * Math.max(0, di) + 0.0225f * Math.max(0, da) + 0.0009f * Math.max(0, dt);
			dTankRaw = 0.0009f * Math.max(0, dp) + 0.000225f * Math.max(0, dt) + 0.00225f * Math.max(0, da) + 2.25e-05f * Math.max(0, di);
			dArtRaw = 0.0009f * Math.max(0, dp) + 0.00045f * Math.max(0, dt) + 0.0045f * Math.max(0, da) + 4.5e-05f * Math.max(0, di);
			dAirRaw = 0.00045f * Math.max(0, dp);
		} else {
			// Post-apocalyptic power
			oInfRaw = 0.000225f * Math.max(0, ai) + 0.01f * Math.max(0, aa) + 0.004f * Math.max(0, at);
			oTankRaw = 0.009f * Math.max(0, ap) + 0.00225f * Math.max(0, at) + 0.00225f * Math.max(0, aa) + 2.25e-05f * Math.max(0, ai);
			oArtRaw = 0.009f * Math.max(0, ap) + 0.0045f * Math.max(0, at) + 0.0045f * Math.max(0, aa) + 4.5e-05f * Math.max(0, ai);
			oAirRaw = 0.0045f * Math.max(0, ap);

			dInfRaw = 0.000225f * Math.max(0, di) + 0.01f * Math.max(0, da) + 0.004f * Math.max(0, dt);
			dTankRaw = 0.009f * Math.max(0, dp) + 0.00225f * Math.max(0, dt) + 0.00225f * Math.max(0, da) + 2.25e-05f * Math.max(0, di);
			dArtRaw = 0.009f * Math.max(0, dp) + 0.0045f * Math.max(0, dt) + 0.0045f * Math.max(0, da) + 4.5e-05f * Math.max(0, di);
			dAirRaw = 0.0045f * Math.max(0, dp);
		}

		Country ap2 = null;
		try { ap2 = GameManager.getInstance().isHost2; } catch (Exception ignored) {}
		boolean hOff = ap2 != null && ap2.getName().equals(attCi.key);
		boolean hDef = ap2 != null && ap2.getName().equals(defCi.key);

		// Loss rates depend on whether the player's country is involved
		float rateOff = hOff ? 0.85f : 0.72f;
		float rateDef = hDef ? 0.765f : 0.648f;

		// Losses of the defender
		final long lossOnDInf = (long)(Math.max(0f, Math.min(370.0f, MathUtil.randomRange(0.8f, 1.2f) * oInfRaw * 2.5f)) * rateDef);
		final long lossOnDTnk = (long)(Math.max(0f, Math.min(14.0f, MathUtil.randomRange(0.8f, 1.2f) * oTankRaw * 4.0f)) * rateDef);
		final long lossOnDArt = (long)(Math.max(0f, Math.min(25.0f, MathUtil.randomRange(0.8f, 1.2f) * oArtRaw * 4.0f)) * rateDef);
		final long lossOnDAir = (long)(Math.max(0f, Math.min(4.0f, MathUtil.randomRange(0.8f, 1.2f) * oAirRaw * 4.0f)) * rateDef);

		// Losses of the attacker
		float modFactor = (mod != null && mod.bonus > 0) ? (1.0f + mod.bonus * 3.0f) : 1.0f;
		// The attacker caps are the defender caps times 1.23, for example 370 × 1.23 = 455.1.
		float lossOnAInf = Math.max(0f, Math.min(455.1f, MathUtil.randomRange(0.8f, 1.2f) * dInfRaw * 2.5f * 1.23f)) * rateOff * modFactor;
		float lossOnATnk = Math.max(0f, Math.min(17.220001f, MathUtil.randomRange(0.8f, 1.2f) * dTankRaw * 4.0f * 1.23f)) * rateOff;
		float lossOnAArt = Math.max(0f, Math.min(30.75f, MathUtil.randomRange(0.8f, 1.2f) * dArtRaw * 4.0f * 1.23f)) * rateOff;
		final long lossOnAAir = (long)(Math.max(0f, Math.min(4.92f, MathUtil.randomRange(0.8f, 1.2f) * dAirRaw * 4.0f * 1.23f)) * rateOff);

		// Apply Caps and Losses
		final long dInf2 = Math.max(0L, Math.min(defC.getInfantry(), lossOnDInf));
		final long dTnk2 = Math.max(0L, Math.min(defC.getTanks(), lossOnDTnk));
		final long dArt2 = Math.max(0L, Math.min(defC.getArtillery(), lossOnDArt));
		final long dAir2 = Math.max(0L, Math.min(defC.getAircraft(), lossOnDAir));

		final long aInf2 = Math.max(0L, Math.min(attC.getInfantry(), (long)lossOnAInf));
		final long aTnk2 = Math.max(0L, Math.min(attC.getTanks(), (long)lossOnATnk));
		final long aArt2 = Math.max(0L, Math.min(attC.getArtillery(), (long)lossOnAArt));
		final long aAir2 = Math.max(0L, Math.min(attC.getAircraft(), lossOnAAir));

		defC.addCasualties(dInf2, dArt2, dTnk2, dAir2);
		attC.addCasualties(aInf2, aArt2, aTnk2, aAir2);

		// Accumulate battle result
		if (attackerFirst) {
			br.firstInfantry  += aInf2;
			br.firstOther      += aTnk2 + aArt2 + aAir2;
			br.secondInfantry += dInf2;
			br.secondOther     += dTnk2 + dArt2 + dAir2;
		} else {
			br.secondInfantry += aInf2;
			br.secondOther     += aTnk2 + aArt2 + aAir2;
			br.firstInfantry  += dInf2;
			br.firstOther      += dTnk2 + dArt2 + dAir2;
		}

		// Update global statistics
		try {
			// Only infantry losses are counted, and any failure here is ignored.
			final Country player = GameManager.getInstance().isHost2;
			if (player != null) {
				if (player.getName().equals(attCi.key)) {
					var g = Statistics.load();
					g.casualtiesInflicted += dInf2;
					g.dirty = true;
				} else if (player.getName().equals(defCi.key)) {
					var g = Statistics.load();
					g.casualtiesInflicted += aInf2;
					g.dirty = true;
				}
			}
		} catch (Exception ignored) {}
	}
}
