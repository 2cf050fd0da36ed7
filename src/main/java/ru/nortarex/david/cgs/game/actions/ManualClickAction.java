/*
 * Applies one manual click for the resolving player. It computes a gold gain from income, scales
 * it by the active event multiplier and worker efficiency, then derives each of eight resource
 * gains from that gold and credits them all to the source country. Along the way it adds epoch
 * points, resets the AI timers and, for clicks not from the autoclicker, may advance the reward
 * counter. Nothing happens unless both the source country and the player state resolve.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.ScenarioHost;
import app.util.MathUtil;
import game.country.AiTimers;
import game.country.Country;
import game.country.EpochState;
import game.country.GameManager;
import game.country.PlayerState;
import game.country.RewardGenerator;
import ru.nortarex.david.cgs.game.InputAction;

/** Ручной клик: начисляет золото и ресурсы. */
public class ManualClickAction extends InputAction {
	
	public boolean debugCheatMode;
	
	/** Автокликер — не считается как «тычок» для режима rewardType=0. */
	public boolean fromAutoclicker;
	
	public ManualClickAction() {}
	
	public ManualClickAction(int playerId, boolean debugCheatMode) {
		this.playerId = playerId;
		this.debugCheatMode = debugCheatMode;
	}
	
	public ManualClickAction(int playerId, boolean debugCheatMode, boolean fromAutoclicker) {
		this.playerId = playerId;
		this.debugCheatMode = debugCheatMode;
		this.fromAutoclicker = fromAutoclicker;
	}
	
	@Override
	public String describe() {
		return "ManualClick(" + "cheat=" + debugCheatMode + ")";
	}
	
	@Override
	public void execute(GameManager gm) {
		Country playerCountry = resolveSourceCountry(gm);
		PlayerState ps = resolvePlayerState(gm);
		if (playerCountry == null || ps == null) return;
		
		// Обычный клик или чит.
		long baseMoneyGain = debugCheatMode ? ps.baseIncome * 100L : ps.getIncome();
		
		float per = 0.5f; // Вес одного клика в очках за эпоху
		// Every click that passes the null check adds 0.5 points under index 0, whatever gold it
		// yields.
		EpochState.getInstance().addPoints(0, per);
		
		// Учитываем активный Ивент
		float multiplier = EpochState.getInstance().active ? EpochState.getInstance().speedMultiplier : 1.0f;
		// Compound assignment of a long by a float truncates back to a long, so fractional gold is
		// dropped at each scaling step.
		baseMoneyGain *= multiplier;
		
		// Вычисляем реальную эффективность рабочих для текущего состояния экономики
		float workerEff = playerCountry.getWorkerEfficiency();
		if (!debugCheatMode) {
			// Cheat clicks skip worker efficiency for gold, but incomeFactor below still applies
			// it to every resource.
			baseMoneyGain *= workerEff;
		}
		
		// 1. Сбрасываем таймеры ИИ
		AiTimers.getInstance().reset();
		
		// 2. Начисляем прогресс награды за ручные клики
		if (!fromAutoclicker) {
			RewardGenerator rg = RewardGenerator.getInstance();
			if (rg.rewardType == 0 && rg.mode == 2) {
				rg.fixedTerritory++;
			}
		}
		
		// Бонус к добыче растёт линейно с полученным золотом
		float linearFactor = 0.048f;
		float baseBonus = 0.5f;
		// Worked example: a gold gain of 100 gives 100 * 0.048 + 0.5 = 5.3, the production bonus
		// factor passed to each resource gain.
		float productionBonusFactor = baseMoneyGain * linearFactor + baseBonus;
		float incomeFactor = playerCountry.getProductionSpeedBonus() * workerEff;
		
		// Расчёт ресурсов за 1 клик с учётом ивентов и эффективности
		long baseIron = (long) MathUtil.resourceGain(playerCountry, "iron", playerCountry.getIronIncome() * incomeFactor, productionBonusFactor);
		long baseCoal = (long) MathUtil.resourceGain(playerCountry, "coal", playerCountry.getCoalIncome() * incomeFactor, productionBonusFactor);
		long baseOil = (long) MathUtil.resourceGain(playerCountry, "oil", playerCountry.getOilIncome() * incomeFactor, productionBonusFactor);
		long baseTimber = (long) MathUtil.resourceGain(playerCountry, "wood", playerCountry.getTimberIncome() * incomeFactor, productionBonusFactor);
		long baseRubber = (long) MathUtil.resourceGain(playerCountry, "rubber", playerCountry.getRubberIncome() * incomeFactor, productionBonusFactor);
		long baseAluminum = (long) MathUtil.resourceGain(playerCountry, "aluminum", playerCountry.getAluminumIncome() * incomeFactor, productionBonusFactor);
		long baseUranium = (long) MathUtil.resourceGain(playerCountry, "uranium", playerCountry.getUraniumIncome() * incomeFactor, productionBonusFactor);
		long baseCopper = (long) MathUtil.resourceGain(playerCountry, "copper", playerCountry.getCopperIncome() * incomeFactor, productionBonusFactor);
		
		playerCountry.addGold(baseMoneyGain);
		playerCountry.addIron(baseIron);
		playerCountry.addCoal(baseCoal);
		playerCountry.addOil(baseOil);
		playerCountry.addTimber(baseTimber);
		playerCountry.addRubber(baseRubber);
		playerCountry.addAluminum(baseAluminum);
		playerCountry.addUranium(baseUranium);
		playerCountry.addResourceAmount("copper", baseCopper);
		
		ScenarioHost.log.log("InputAction", describe());
	}
}
