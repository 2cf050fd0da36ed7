package game.country;

import app.core.AppContext;
import app.war.MessageRunnable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Country {
    /* 产出的小数部分，跨 tick 累积 */
    public float aircraftFrac;
    public float ammoFrac;
    public float artilleryFrac;
    public float consumerGoodsFrac;
    public float electronicsFrac;
    public float fuelFrac;
    public float infantryFrac;
    public float mechPartsFrac;
    public float nukeFrac;
    public float shipsFrac;
    public float steelFrac;
    public float tanksFrac;
    public float trucksFrac;

    /**
     * Marcador de aviso de manpower. Fica true depois de mostrar o aviso de
     * manpower insuficiente, e é reposto a false assim que a produção volta
     * a andar sem constrangimento de manpower.
     */
    public boolean hasShownManpowerWarning = false;
    /**
     * Momento (ms) do último aviso de manpower; entre dois avisos passam
     * pelo menos 3 minutos.
     */
    private long lastManpowerWarningTime = 0;

    /** 征兵比例；低于 0.5 时军用生产停止。 */
    public float actualConscription = 30f;

    /** Percentagem alvo de infantaria no total de unidades (infantaria + artilharia + tanques).
     * Quando nem artilharia nem tanques estão disponíveis → 100% infantaria. */
    public int targetInfantryPct = 60;
    /** Percentagem alvo de artilharia. */
    public int targetArtilleryPct = 25;

    /**
     * Satellite output carries its fraction across calls the same way as the public fraction
     * fields.
     */
    private float satelliteFrac = 0f;

    /* =========================
     * 原资源保留
     * ========================= */
    public long iron;
    public long coal;
    public long oil;
    public long timber;
    public long rubber;
    public long aluminum;
    public long uranium;

    /* =========================
     * 人力
     * ========================= */
    public long manpower;

    // 新增统一资源
    public long steel;           // 钢铁（统一列名）
    public long fuel;            // 燃料（统一列名）
    public long ammo;            // 弹药（统一列名）
    public long mechParts;       // 机械零件（统一列名）
    public long consumerGoods;   // 民用品（统一列名）
    public long trucks;          // 卡车（统一列名）
    public long electronics;     // 电子元件（统一列名）
    public long copper;          // 铜（统一列名）

    /* ---------- 军事（每科：部队 + 科） ---------- */
    public long infantry;
    public long artillery;
    public long tanks;
    public long aircraft;
    public long ships;
    public long nuclearWeapons;
    public long satellites;

    /* =========================
     * 产业
     * 先用 Level（Building Card 走向）
     * ========================= */
    public int steelMillLevel;          // Iron + Coal -> Steel
    public int oilRefineryLevel;        // Oil + Coal -> Fuel
    public int munitionsFactoryLevel;   // Steel + Coal -> Ammo
    public int partsWorkshopLevel;      // Steel + Aluminum -> Mech Parts
    public int barracksLevel;          // 步兵兵营：Ammo/Manpower -> Infantry，楼层同时决定每tick可训练数量
    public int weaponsFactoryLevel;    // 枪械工厂：Steel + Ammo + Manpower -> Infantry
    public int mechBarracksLevel;      ///< 机械化步兵兵营：Trucks + Ammo + Manpower -> Infantry
    public int artilleryFactoryLevel;  // 火炮工厂：Steel + Ammo + Manpower -> Artillery
    public int tankFactoryLevel;       // 坦克工厂：Steel + Mech Parts + Fuel + Rubber -> Tanks，人口 < 1500 时改为 Wood + Iron + Rubber
    public int aircraftFactoryLevel;   // 航空工厂：Aluminum + Mech Parts + Fuel + Rubber -> Aircraft
    public int navalShipyardLevel;     ///< 海军造船厂：Steel + Timber + Fuel + Mech Parts -> Ships
    public int nuclearReactorLevel;    // 核反应堆：Uranium + Steel + Fuel + Electronics -> Nuclear Weapons
    public int spaceCenterLevel;       // 航天中心：Aluminum + Electronics + MechParts + Fuel -> Satellites
    public int lightIndustryLevel;     ///< 轻工业：Timber + Oil -> 民用品
    public int electronicsPlantLevel;  ///< 电子厂：Copper + Rubber -> 电子元件
    public int autoPlantLevel;         ///< 汽车厂：Steel + Rubber + Mech Parts -> 卡车

    /**
     * Runs one production pass covering ticks ticks of length dt. JSON upgrade packs go first,
     * then the hard-coded buildings in a fixed order, then the manpower warning. With ticks or dt
     * (after the speed bonus) of 0 or less, nothing is produced.
     */
    public void runProductionTick(float dt, int ticks) {
        // 生产速度全局加成
        dt *= getProductionSpeedBonus();
        // milMul both gates military output (it must be above 0) and scales the eff of every
        // military block.
        float milMul = getMilitarySpendingProductionMul();
        // 军用总闸：征兵比例和军费倍率都要满足
        boolean milOk = actualConscription >= 0.5f && milMul > 0f;
        // 本 tick 是否因人力不足而受限
        boolean hitConstraint = false;

        // 由 JSON 升级包接管的建筑 id；下面的硬编码建筑若在其中则跳过。
        Set<String> nonCountryBuildings = Collections.emptySet();
        // Without a GameManager or an upgrade map, nonCountryBuildings stays empty and every
        // hard-coded building below is eligible.
        GameManager gameManager = GameManager.getInstance();
        TechTreeManager _techMgr = gameManager != null ? gameManager.getWarManager() : null;
        if (_techMgr != null && _techMgr.upgrades != null) {
            Set<String> jsonBuilds = new HashSet<>();
            for (String upName : _techMgr.upgrades.keySet()) {
                // Underscores are dropped and the name is lowercased so it matches the hard-coded
                // building ids. For example, "Steel_Mill" becomes "steelmill" and then replaces
                // the steel mill block below.
                String upId = upName.replace("_", "").toLowerCase();
                TechTreeManager.Upgrade up = null;
                // 国家专用升级优先于全局条目（先按名称，再按 tag）。
                Map<String, Map<String, TechTreeManager.Upgrade>> cu = _techMgr.countryUpgrades;
                if (cu != null) {
                    // The country map is looked up by name first, and by tag only when the name
                    // has no map at all. Inside that map the raw upgrade name, not the normalised
                    // id, is the key.
                    Map<String, TechTreeManager.Upgrade> cMap = cu.get(getName());
                    if (cMap == null && getTag() != null) cMap = cu.get(getTag());
                    if (cMap != null) up = cMap.get(upName);
                }
                if (up == null) up = _techMgr.upgrades.get(upName);
                if (up != null) {
                    Map<String, Long> p = up.production;
                    Map<String, Long> c = up.consumption;
                    // A pack with neither production nor consumption is ignored entirely and does
                    // not displace the hard-coded building.
                    boolean hasOutput = (p != null && !p.isEmpty()) || (c != null && !c.isEmpty());
                    if (hasOutput) {
                        // The id is recorded before the pause, level and military checks. A JSON
                        // pack that defines any production or consumption therefore switches off
                        // the hard-coded building with the same id, even when the pack itself does
                        // not run this tick.
                        jsonBuilds.add(upId);
                        // 玩家手动暂停，跳过 runner
                        if (isProductionPaused(upId)) continue;
                        int level = getUpgradeLevel(upId);
                        if (level > 0) {
                            // 对 military 类别强制 milOk 闸门检查
                            boolean isMil = "military".equalsIgnoreCase(up.category);
                            if (isMil && !milOk) continue;
                            // 为这个 pack 计算最大可跑 tick 数
                            long maxTicks = (long) ticks * level;
                            if (c != null && !c.isEmpty()) {
                                // 先按满额需求补买不足的资源
                            for (Map.Entry<String, Long> e : c.entrySet()) {
                                String res = e.getKey();
                                long needed = e.getValue() * maxTicks;
                                long cur = getResourceAmount(res);
                                if (cur < needed) {
                                    long bought = tryBuyDeficit(res, needed, cur);
                                    addResourceAmount(res, bought);
                                }
                            }
                                // Now compute how many ticks we can actually afford
                                long affordable = maxTicks;
                                for (Map.Entry<String, Long> e : c.entrySet()) {
                                    String res = e.getKey();
                                    long perTick = e.getValue();
                                    // Zero or negative entries place no limit on the run count.
                                    if (perTick <= 0) continue;
                                    long cur = getResourceAmount(res);
                                    affordable = Math.min(affordable, cur / perTick);
                                    // The flag fires whenever manpower falls short of the full
                                    // demand, even if a different input is the tighter limit on
                                    // runs.
                                    if ("manpower".equalsIgnoreCase(res) && cur < perTick * maxTicks)
                                        hitConstraint = true;
                                }
                                maxTicks = affordable;
                            }
                            // 以（可能被修剪过的）数量跑 runner
                            float fullEff = isMil ? dt * milMul : dt;
                            // With an empty consumption map nothing trims maxTicks, so the pack
                            // runs at the full level × ticks.
                            float eff = maxTicks * fullEff;
                            if (eff > 0) {
                                if (c != null && !c.isEmpty()) {
                                    for (Map.Entry<String, Long> e : c.entrySet()) {
                                        // Consumption is scaled by eff and rounded half up per
                                        // resource; 3 per run at eff 2.5 takes 8.
                                        long need = (long) (e.getValue() * eff + 0.5f);
                                        deductResourceAmount(e.getKey(), need);
                                    }
                                }
                                if (p != null && !p.isEmpty()) {
                                    for (Map.Entry<String, Long> e : p.entrySet()) {
                                        String resId = e.getKey();
                                        // Output keeps its fraction through the per-resource
                                        // fraction store, so 1.5 per tick adds 1, then 2,
                                        // alternately.
                                        float exact = e.getValue() * eff;
                                        float tot = getResourceFrac(resId) + exact;
                                        long wh = (long) tot;
                                        addResourceAmount(resId, wh);
                                        setResourceFrac(resId, tot - wh);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Hard-coded buildings whose ids appear in this set are skipped below.
            nonCountryBuildings = jsonBuilds;
        }

        // ===== 1) 产业生产（建筑）=====
// 规则：
// - 每级一个基准“额定产量”（每工厂 每 tick 的产量）
// - 资源够 → 按额定产量生产
// - 资源不够 → 按库存最多能跑的 tick 数缩放
// Tweak here if you want different per-building throughput.
        final float STEEL_PER_LEVEL_PER_TICK = 3.6f;

// 钢铁厂：消耗 3 iron + 2 coal / level / tick，产 STEEL_PER_LEVEL_PER_TICK steel / level / tick
        if (steelMillLevel > 0 && !isProductionPaused("steelmill") && !nonCountryBuildings.contains("steelmill")) {
            long maxIronNeed = steelMillLevel * 3L;
            long maxCoalNeed = steelMillLevel * 2L;
            // 先补买整段 ticks 的缺口
            iron += tryBuyDeficit(
                "iron", maxIronNeed * ticks, iron);
            coal += tryBuyDeficit(
                "coal", maxCoalNeed * ticks, coal);
            // afford is counted in ticks here because the per-tick needs already include the
            // level. It is the smaller of ticks and the number of ticks each input stock covers.
            long afford = ticks;
            if (maxIronNeed  > 0) afford = Math.min(afford, iron / maxIronNeed);
            if (maxCoalNeed > 0) afford = Math.min(afford, coal / maxCoalNeed);
            float eff = afford * dt;

            if (afford > 0 && eff > 0f) {
                long needIron = (long) ((maxIronNeed) * eff + 0.5f);
                long needCoal = (long) ((maxCoalNeed) * eff + 0.5f);

                // The clamp matters because consumption uses eff, which includes dt, while afford
                // only checked whole ticks. When dt exceeds 1, the rounded need can exceed the
                // stock.
                iron = Math.max(0L, iron - needIron);
                coal = Math.max(0L, coal - needCoal);

                // Level 2 over one tick at dt 1 gives 7.2 steel: 7 is added to steel and 0.2 waits
                // in steelFrac for the next call.
                float produce = STEEL_PER_LEVEL_PER_TICK * steelMillLevel * eff;
                float total = this.steelFrac + produce;
                long whole = (long) total;
                this.steel += whole;
                this.steelFrac = total - whole;
            }
        }

// 炼油厂：每级每 tick 消耗 oil 3、coal 1，产 fuel 2
        if (oilRefineryLevel > 0 && !isProductionPaused("oilrefinery") && !nonCountryBuildings.contains("oilrefinery")) {
            long maxOilNeed = oilRefineryLevel * 3L;
            long maxCoalNeed = oilRefineryLevel * 1L;
            oil += tryBuyDeficit("oil", maxOilNeed * ticks, oil);
            coal += tryBuyDeficit("coal", maxCoalNeed * ticks, coal);
            long afford = ticks;
            if (maxOilNeed  > 0) afford = Math.min(afford, oil / maxOilNeed);
            if (maxCoalNeed > 0) afford = Math.min(afford, coal / maxCoalNeed);
            float eff = afford * dt;

            if (afford > 0 && eff > 0f) {
                long needOil = (long) ((maxOilNeed) * eff + 0.5f);
                long needCoal = (long) ((maxCoalNeed) * eff + 0.5f);

                oil = Math.max(0L, oil - needOil);
                coal = Math.max(0L, coal - needCoal);

                float produce = 2.0f * oilRefineryLevel * eff;
                float total = this.fuelFrac + produce;
                long whole = (long) total;
                this.fuel += whole;
                this.fuelFrac = total - whole;
            }
        }

// 军火工厂：每级每 tick 消耗 steel 2、coal 1，产 ammo 3
        if (munitionsFactoryLevel > 0 && !isProductionPaused("munitionsfactory") && !nonCountryBuildings.contains("munitionsfactory")) {
            // This block runs after the steel mill, so steel made earlier in this call is already
            // in stock. Blocks that share an input take it in the order they appear. The same
            // chaining holds for parts before the auto plant, trucks before the mechanised
            // barracks, and electronics before the reactor and space centre.
            long maxSteelNeed = munitionsFactoryLevel * 2L;
            long maxCoalNeed = munitionsFactoryLevel * 1L;
            steel += tryBuyDeficit("steel", maxSteelNeed * ticks, steel);
            coal += tryBuyDeficit("coal", maxCoalNeed * ticks, coal);
            long afford = ticks;
            if (maxSteelNeed > 0) afford = Math.min(afford, steel / maxSteelNeed);
            if (maxCoalNeed > 0) afford = Math.min(afford, coal  / maxCoalNeed);
            float eff = afford * dt;

            if (afford > 0 && eff > 0f) {
                long needSteel = (long) ((maxSteelNeed) * eff + 0.5f);
                long needCoal = (long) ((maxCoalNeed) * eff + 0.5f);

                steel = Math.max(0L, steel - needSteel);
                coal = Math.max(0L, coal - needCoal);

                float produce = 3.0f * munitionsFactoryLevel * eff;
                float total = this.ammoFrac + produce;
                long whole = (long) total;
                this.ammo += whole;
                this.ammoFrac = total - whole;
            }
        }

// 零件工坊：steel 2 + aluminum 1 → mechParts 产出
        if (partsWorkshopLevel > 0 && !isProductionPaused("partsworkshop") && !nonCountryBuildings.contains("partsworkshop")) {
            long maxSteelNeed = partsWorkshopLevel * 2L;
            long maxAluminumNeed = partsWorkshopLevel * 1L;
            steel += tryBuyDeficit("steel", maxSteelNeed * ticks, steel);
            aluminum += tryBuyDeficit("aluminum", maxAluminumNeed * ticks, aluminum);
            long afford = ticks;
            if (maxSteelNeed > 0) afford = Math.min(afford, steel / maxSteelNeed);
            if (maxAluminumNeed > 0) afford = Math.min(afford, aluminum / maxAluminumNeed);
            float eff = afford * dt;

            if (afford > 0 && eff > 0f) {
                long needSteel = (long) ((maxSteelNeed) * eff + 0.5f);
                long needAluminum = (long) ((maxAluminumNeed) * eff + 0.5f);

                steel = Math.max(0L, steel - needSteel);
                aluminum = Math.max(0L, aluminum - needAluminum);

                float produce = 1.0f * partsWorkshopLevel * eff;
                float total = this.mechPartsFrac + produce;
                long whole = (long) total;
                this.mechParts += whole;
                this.mechPartsFrac = total - whole;
            }
        }

        // 轻工业
        if (lightIndustryLevel > 0 && !isProductionPaused("lightindustry") && !nonCountryBuildings.contains("lightindustry")) {
            // 消耗：timber 1/level/tick, oil 1/level/tick → consumerGoods 2/level/tick
            long timberNeed = (long) lightIndustryLevel * ticks;
            long oilNeed = (long) lightIndustryLevel * ticks;

            timber += tryBuyDeficit("timber", timberNeed, timber);
            oil += tryBuyDeficit("oil", oilNeed, oil);

            long maxTicks = ticks;
            // Dividing by the level turns the stock into whole ticks. The block only runs with a
            // level above 0, so the divisor is never zero.
            if (timberNeed > 0) maxTicks = Math.min(maxTicks, timber / (long) lightIndustryLevel);
            if (oilNeed > 0) maxTicks = Math.min(maxTicks, oil / (long) lightIndustryLevel);
            float eff = maxTicks * dt;

            if (maxTicks > 0 && eff > 0f) {
                timber = Math.max(0L, timber - (long) (lightIndustryLevel * eff + 0.5f));
                oil = Math.max(0L, oil - (long) (lightIndustryLevel * eff + 0.5f));

                float produce = 2.0f * lightIndustryLevel * eff;
                float total = this.consumerGoodsFrac + produce;
                long whole = (long) total;
                this.consumerGoods += whole;
                this.consumerGoodsFrac = total - whole;
            }
        }

        if (electronicsPlantLevel > 0 && !isProductionPaused("electronicsplant") && !nonCountryBuildings.contains("electronicsplant")) {
            // 消耗：copper 2/level/tick, rubber 1/level/tick → electronics 2/level/tick
            long copperNeed = (long) electronicsPlantLevel * 2L * ticks;
            long rubberNeed = (long) electronicsPlantLevel * ticks;

            copper += tryBuyDeficit("copper", copperNeed, copper);
            rubber += tryBuyDeficit("rubber", rubberNeed, rubber);

            long maxTicks = ticks;
            // Copper is used at 2 per level, so the divisor is 2 × level. For example, 10 copper
            // at level 2 covers 2 ticks.
            if (copperNeed > 0) maxTicks = Math.min(maxTicks, copper / (2L * electronicsPlantLevel));
            if (rubberNeed > 0) maxTicks = Math.min(maxTicks, rubber / (long) electronicsPlantLevel);
            float eff = maxTicks * dt;

            if (maxTicks > 0 && eff > 0f) {
                copper = Math.max(0L, copper - (long) (2L * electronicsPlantLevel * eff + 0.5f));
                rubber = Math.max(0L, rubber - (long) (electronicsPlantLevel * eff + 0.5f));

                float produce = 2.0f * electronicsPlantLevel * eff;
                float total = this.electronicsFrac + produce;
                long whole = (long) total;
                this.electronics += whole;
                this.electronicsFrac = total - whole;
            }
        }

        if (autoPlantLevel > 0 && !isProductionPaused("autoplant") && !nonCountryBuildings.contains("autoplant")) {
            // 消耗：steel 2/level/tick, rubber 1/level/tick, mechParts 1/level/tick
            // → trucks 2/level/tick
            long steelNeed = (long) autoPlantLevel * 2L * ticks;
            long rubberNeed = (long) autoPlantLevel * ticks;
            long mechPartsNeed = (long) autoPlantLevel * ticks;

            steel += tryBuyDeficit("steel", steelNeed, steel);
            rubber += tryBuyDeficit("rubber", rubberNeed, rubber);
            mechParts += tryBuyDeficit("mechParts", mechPartsNeed, mechParts);

            long maxTicks = ticks;
            if (steelNeed > 0) maxTicks = Math.min(maxTicks, steel / (2L * autoPlantLevel));
            if (rubberNeed > 0) maxTicks = Math.min(maxTicks, rubber / (long) autoPlantLevel);
            if (mechPartsNeed > 0) maxTicks = Math.min(maxTicks, mechParts / (long) autoPlantLevel);
            float eff = maxTicks * dt;

            if (maxTicks > 0 && eff > 0f) {
                steel = Math.max(0L, steel - (long) (2L * autoPlantLevel * eff + 0.5f));
                rubber = Math.max(0L, rubber - (long) (autoPlantLevel * eff + 0.5f));
                mechParts = Math.max(0L, mechParts - (long) (autoPlantLevel * eff + 0.5f));

                float produce = 2.0f * autoPlantLevel * eff;
                float total = this.trucksFrac + produce;
                long whole = (long) total;
                this.trucks += whole;
                this.trucksFrac = total - whole;
            }
        }

        // ===== 军事生产（消耗资源 → 产出军事科目）=====
        long totalUnits = infantry + artillery + tanks;
        // 步兵比例计算 — 分母至少为 1，避免所有军队为 0 时除零错误；数字为百分比 (0–100)
        // ===== 步兵/火炮/坦克比例目标（target-seeking 模型）=====
        boolean artAvail  = (artilleryFactoryLevel > 0 || hasTechForUpgrade("artilleryfactory"));
        // Availability here needs only a factory or the tech. The artillery and tank blocks below
        // need both a level above 0 and the tech.
        boolean tankAvail = (tankFactoryLevel > 0 || hasTechForUpgrade("tankfactory"));
        // 步兵始终开放；火炮和坦克需要工厂或科技。
        int pctInf  = targetInfantryPct;
        int pctArt  = artAvail  ? targetArtilleryPct : 0;
        // With infantry at 60 and only tanks available, tanks get 40 and artillery gets 0. With
        // neither available, infantry gets 100.
        int pctTank = tankAvail ? getTargetTankPct() : 0;
        // 只有一种装备可用时，它拿走步兵之外的全部份额；都不可用时步兵为 100%
        if (!artAvail && tankAvail) pctTank = 100 - pctInf;
        else if (artAvail && !tankAvail) pctArt = 100 - pctInf;
        else if (!artAvail && !tankAvail) pctInf = 100;

        // 步兵兵营：每级每 tick 训练 1 批，消耗 ammo×2 + manpower×18，出 10 步兵。
        // 比例控制：当前步兵占比 > 步兵目标% 时暂停（转给装备造）
        double infPctNow = infantry * 100.0 / Math.max(1L, totalUnits);
        // totalUnits is taken once, before any military output, while infantry is re-read for each
        // barracks check. Infantry trained earlier in this call therefore raises the later
        // percentages against the old total. Example: 60 infantry out of 100 units at a target of
        // 60 lets the barracks run; if it adds 10, the mechanised check sees 70% and skips.
        if (barracksLevel > 0 && milOk && !isProductionPaused("barracks") && !nonCountryBuildings.contains("barracks") && infPctNow <= pctInf) {
            long batches = (long) ticks * barracksLevel;
            long bought = tryBuyDeficit(
                "ammo", batches * 2L, ammo);
            ammo += bought;
            // Example: level 3, one tick, ammo 4 after buying. That gives 3 batches, of which ammo
            // covers 2. With enough manpower, dt 1 and full spending, 4 ammo and 36 manpower
            // become 20 infantry.
            long maxTicks = Math.min(batches, ammo / 2L);
            // Manpower is not bought here. A shortfall against the full batch demand caps the
            // batches at manpower / 18 and flags the warning.
            if (manpower < batches * 18L) {
                maxTicks = Math.min(maxTicks, manpower / 18L);
                hitConstraint = true;
            }
            if (maxTicks > 0) {
                // eff multiplies the batch count by dt and the military multiplier. A multiplier
                // of 0.5 halves both consumption and output, while the affordability check stays
                // in whole batches.
                float eff = dt * milMul * maxTicks;
                if (eff > 0f) {
                    long needAmmo     = (long) (2L  * eff + 0.5f);
                    long needManpower = (long) (18L * eff + 0.5f);
                    ammo     = Math.max(0L, ammo     - needAmmo);
                    manpower = Math.max(0L, manpower - needManpower);
                    float produceInfantry = eff * 10f;
                    float totalInfantry = this.infantryFrac + produceInfantry;
                    long wholeInfantry = (long) totalInfantry;
                    infantry    += wholeInfantry;
                    infantryFrac = totalInfantry - wholeInfantry;
                }
            }
        }

        // 机械化步兵：每级每 tick 消耗 trucks×1 + ammo×2 + manpower×12，出 20 步兵。
        double infPctMech = infantry * 100.0 / Math.max(1L, totalUnits);
        if (mechBarracksLevel > 0 && milOk && !isProductionPaused("mechbarracks") && !nonCountryBuildings.contains("mechbarracks") && infPctMech <= pctInf) {
            long batches = (long) mechBarracksLevel * ticks;
            long boughtTrucks = tryBuyDeficit("trucks", batches, trucks);
            trucks += boughtTrucks;
            long boughtAmmo = tryBuyDeficit(
                "ammo", batches * 2L, ammo);
            ammo += boughtAmmo;
            // Each batch uses one truck, so the truck stock itself is a batch limit.
            long maxTicks = Math.min(batches, Math.min(trucks, ammo / 2L));
            if (manpower < batches * 12L) {
                maxTicks = Math.min(maxTicks, manpower / 12L);
                hitConstraint = true;
            }
            if (maxTicks > 0) {
                float eff = dt * milMul * maxTicks;
                if (eff > 0f) {
                    long needTrucks   = (long) (1L  * eff + 0.5f);
                    long needAmmo     = (long) (2L  * eff + 0.5f);
                    long needManpower = (long) (12L * eff + 0.5f);
                    trucks   = Math.max(0L, trucks   - needTrucks);
                    ammo     = Math.max(0L, ammo     - needAmmo);
                    manpower = Math.max(0L, manpower - needManpower);
                    float produceInfantry = eff * 20f;
                    float totalInfantry = this.infantryFrac + produceInfantry;
                    long wholeInfantry = (long) totalInfantry;
                    infantry    += wholeInfantry;
                    infantryFrac = totalInfantry - wholeInfantry;
                }
            }
        }

        // 枪械工厂：每级每 tick 消耗 steel×1 + ammo×3 + manpower×12，出 8 步兵。
        double infPctWpn = infantry * 100.0 / Math.max(1L, totalUnits);
        if (weaponsFactoryLevel > 0 && milOk && !isProductionPaused("weaponsfactory") && !nonCountryBuildings.contains("weaponsfactory") && infPctWpn <= pctInf) {
            long batches = (long) weaponsFactoryLevel * ticks;
            long boughtSteel = tryBuyDeficit(
                "steel", batches, steel);
            steel += boughtSteel;
            long boughtAmmo = tryBuyDeficit(
                "ammo", batches * 3L, ammo);
            ammo += boughtAmmo;
            // Each batch uses one steel, so the steel stock itself is a batch limit.
            long maxTicks = Math.min(batches, Math.min(steel, ammo / 3L));
            if (manpower < batches * 12L) {
                maxTicks = Math.min(maxTicks, manpower / 12L);
                hitConstraint = true;
            }
            if (maxTicks > 0) {
                float eff = dt * milMul * maxTicks;
                if (eff > 0f) {
                    long needSteel    = (long) (1L  * eff + 0.5f);
                    long needAmmo     = (long) (3L  * eff + 0.5f);
                    long needManpower = (long) (12L * eff + 0.5f);
                    steel    = Math.max(0L, steel    - needSteel);
                    ammo     = Math.max(0L, ammo     - needAmmo);
                    manpower = Math.max(0L, manpower - needManpower);
                    float produceInfantry = eff * 8f;
                    float totalInfantry = this.infantryFrac + produceInfantry;
                    long wholeInfantry = (long) totalInfantry;
                    infantry    += wholeInfantry;
                    infantryFrac = totalInfantry - wholeInfantry;
                }
            }
        }

        if (artilleryFactoryLevel > 0 && milOk && hasTechForUpgrade("artilleryfactory") && !isProductionPaused("artilleryfactory") && !nonCountryBuildings.contains("artilleryfactory") && ((artillery * 100.0 / Math.max(1L, totalUnits)) <= pctArt)) {
            long batches = (long) artilleryFactoryLevel * ticks; // 每级每 tick 一批
            long boughtSteel = tryBuyDeficit(
                "steel", batches * 4L, steel);
            steel += boughtSteel;
            long boughtAmmo = tryBuyDeficit(
                "ammo", batches * 3L, ammo);
            ammo += boughtAmmo;
            long maxTicks = Math.min(batches, Math.min(steel / 4, ammo / 3));
            if (manpower < batches * 10L) {
                maxTicks = Math.min(maxTicks, manpower / 10);
                hitConstraint = true;
            }
            if (maxTicks > 0) {
                float eff = dt * milMul * maxTicks;
                if (eff > 0f) {
                    long needSteel = (long) (4L * eff + 0.5f);  // 4 steel per batch
                    long needAmmo = (long) (3L * eff + 0.5f);    // 3 ammo per batch
                    long needManpower = (long) (10L * eff + 0.5f); // 10 manpower per batch
                    steel = Math.max(0L, steel - needSteel);
                    ammo = Math.max(0L, ammo - needAmmo);
                    manpower = Math.max(0L, manpower - needManpower);
                    float produceArt = eff * 2f; // 每批出 2 门 artillery
                    float totalArt = this.artilleryFrac + produceArt;
                    long wholeArt = (long) totalArt;
                    artillery += wholeArt;
                    artilleryFrac = totalArt - wholeArt;
                }
            }
        }

        if (tankFactoryLevel > 0 && milOk && hasTechForUpgrade("tankfactory") && !isProductionPaused("tankfactory") && !nonCountryBuildings.contains("tankfactory") && ((tanks * 100.0 / Math.max(1L, totalUnits)) <= pctTank)) {
            // 人口 < 1500 时跳过 mechParts/fuel/steel，只消耗 wood+iron+rubber → tanks
            boolean lowPop = GameManager.getInstance().population < 1500;

            // Below 1500 population a batch is 3 wood, 2 iron and 1 rubber. Otherwise it is 5
            // steel, 2 mech parts, 4 fuel and 1 rubber. Both recipes take 20 manpower per batch.
            long batches = (long) tankFactoryLevel * ticks;
            long reqSteel     = lowPop ? 0L : 5L;
            long reqMechParts = lowPop ? 0L : 2L;
            long reqFuel      = lowPop ? 0L : 4L;
            long reqRubber    = 1L;
            long reqWood      = lowPop ? 3L : 0L;
            long reqIron      = lowPop ? 2L : 0L;

            long needSteelTotal     = reqSteel     * batches;
            long needMechPartsTotal = reqMechParts * batches;
            long needFuelTotal      = reqFuel      * batches;
            long needRubberTotal    = reqRubber    * batches;
            long needWoodTotal      = reqWood      * batches;
            long needIronTotal      = reqIron      * batches;

            if (needSteelTotal > 0L)
                steel += tryBuyDeficit("steel", needSteelTotal, steel);
            if (needMechPartsTotal > 0L)
                mechParts += tryBuyDeficit("mechParts", needMechPartsTotal, mechParts);
            if (needFuelTotal > 0L)
                fuel += tryBuyDeficit("fuel", needFuelTotal, fuel);
            if (needRubberTotal > 0L)
                rubber += tryBuyDeficit("rubber", needRubberTotal, rubber);
            // The wood deficit is bought under the id "wood", but the result is added to timber,
            // which the low-population recipe then consumes.
            if (needWoodTotal > 0L)
                timber += tryBuyDeficit("wood", needWoodTotal, timber);
            if (needIronTotal > 0L)
                iron += tryBuyDeficit("iron", needIronTotal, iron);

            long maxTicks = batches;
            if (!lowPop && reqSteel     > 0) maxTicks = Math.min(maxTicks, steel     / reqSteel);
            if (!lowPop && reqMechParts > 0) maxTicks = Math.min(maxTicks, mechParts / reqMechParts);
            if (!lowPop && reqFuel      > 0) maxTicks = Math.min(maxTicks, fuel      / reqFuel);
            if (reqRubber > 0) maxTicks = Math.min(maxTicks, rubber / reqRubber);
            if (reqWood   > 0) maxTicks = Math.min(maxTicks, timber / reqWood);
            if (reqIron   > 0) maxTicks = Math.min(maxTicks, iron   / reqIron);
            if (manpower < batches * 20L) {
                maxTicks = Math.min(maxTicks, manpower / 20);
                hitConstraint = true;
            }
            if (maxTicks > 0) {
                float eff = dt * milMul * maxTicks;
                if (eff > 0f) {
                    if (reqSteel     > 0L) steel     = Math.max(0L, steel     - (long) (reqSteel     * eff + 0.5f));
                    if (reqMechParts > 0L) mechParts = Math.max(0L, mechParts - (long) (reqMechParts * eff + 0.5f));
                    if (reqFuel      > 0L) fuel      = Math.max(0L, fuel      - (long) (reqFuel      * eff + 0.5f));
                    rubber = Math.max(0L, rubber - (long) (reqRubber * eff + 0.5f));
                    if (reqWood      > 0L) timber    = Math.max(0L, timber    - (long) (reqWood      * eff + 0.5f));
                    if (reqIron      > 0L) iron      = Math.max(0L, iron      - (long) (reqIron      * eff + 0.5f));
                    manpower = Math.max(0L, manpower - (long) (20L * eff + 0.5f));
                    float produceTank = eff * 1f; // 每级每 tick 出 1 辆 tank
                    float totalTank = this.tanksFrac + produceTank;
                    long wholeTank = (long) totalTank;
                    tanks += wholeTank;
                    tanksFrac = totalTank - wholeTank;
                }
            }
        }

        // ===== 新增：飞机工厂生产 =====
        if (aircraftFactoryLevel > 0 && milOk && hasTechForUpgrade("aircraftfactory") && !isProductionPaused("aircraftfactory") && !nonCountryBuildings.contains("aircraftfactory")) {
            // Aircraft have no ratio target and are not part of totalUnits, so they are built
            // whenever inputs allow. A batch takes 8 aluminum, 4 mech parts, 6 fuel, 3 rubber and
            // 25 manpower.
            long batches = (long) aircraftFactoryLevel * ticks; // 每级每 tick 出一架
            long boughtAl = tryBuyDeficit(
                "aluminum", batches * 8L, aluminum);
            aluminum += boughtAl;
            long boughtMP = tryBuyDeficit("mechParts", batches * 4L, mechParts);
            mechParts += boughtMP;
            long boughtFuel = tryBuyDeficit(
                "fuel", batches * 6L, fuel);
            fuel += boughtFuel;
            long boughtRubber = tryBuyDeficit(
                "rubber", batches * 3L, rubber);
            rubber += boughtRubber;
            long maxTicks = Math.min(batches, Math.min(Math.min(aluminum / 8, mechParts / 4), Math.min(fuel / 6, rubber / 3)));
            if (manpower < batches * 25L) {
                maxTicks = Math.min(maxTicks, manpower / 25);
                hitConstraint = true;
            }
            if (maxTicks > 0) {
                float eff = dt * milMul * maxTicks;
                if (eff > 0f) {
                    long needAl = (long) (8L * eff + 0.5f);
                    long needMP = (long) (4L * eff + 0.5f);
                    long needFuel = (long) (6L * eff + 0.5f);
                    long needRubber = (long) (3L * eff + 0.5f);
                    long needManpower = (long) (25L * eff + 0.5f);

                    aluminum = Math.max(0L, aluminum - needAl);
                    mechParts = Math.max(0L, mechParts - needMP);
                    fuel = Math.max(0L, fuel - needFuel);
                    rubber = Math.max(0L, rubber - needRubber);
                    manpower = Math.max(0L, manpower - needManpower);

                    float produceAircraft = eff * 1f;
                    float totalAircraft = this.aircraftFrac + produceAircraft;
                    long wholeAircraft = (long) totalAircraft;
                    aircraft += wholeAircraft;
                    aircraftFrac = totalAircraft - wholeAircraft;
                }
            }
        }

        // ===== 海军军备生产 =====
        if (navalShipyardLevel > 0 && milOk && hasTechForUpgrade("navalshipyard") && !isProductionPaused("navalshipyard") && !nonCountryBuildings.contains("navalshipyard")) {
            // maxTicks starts as the batch count, level × ticks. Each batch takes 11 steel, 6
            // timber, 11 fuel, 2 mech parts and 100 manpower for one ship.
            long maxTicks = (long) navalShipyardLevel * ticks;
            long needSteel = maxTicks * 11L;
            long needTimber = maxTicks * 6L;
            long needFuel = maxTicks * 11L;
            long needMechParts = maxTicks * 2L;
            long needManpower = maxTicks * 100L;

            steel += tryBuyDeficit("steel", needSteel, steel);
            timber += tryBuyDeficit("timber", needTimber, timber);
            fuel += tryBuyDeficit("fuel", needFuel, fuel);
            mechParts += tryBuyDeficit("mechParts", needMechParts, mechParts);

            maxTicks = Math.min(maxTicks, Math.min(Math.min(steel / 11L, timber / 6L), Math.min(fuel / 11L, mechParts / 2L)));
            if (manpower < needManpower) {
                maxTicks = Math.min(maxTicks, manpower / 100L);
                hitConstraint = true;
            }

            if (maxTicks > 0) {
                float eff = dt * milMul * maxTicks;
                if (eff > 0f) {
                    long shipCap = getMaxShips();
                    // Nothing is consumed once ships reach the cap from getMaxShips. Below the cap
                    // the full run is paid for, and any output above the cap is cut off by the
                    // clamp further down.
                    if (ships < shipCap) {
                        long actualNeedSteel = (long) (11L * eff + 0.5f);
                        long actualNeedTimber = (long) (6L * eff + 0.5f);
                        long actualNeedFuel = (long) (11L * eff + 0.5f);
                        long actualNeedMechParts = (long) (2L * eff + 0.5f);
                        long actualNeedManpower = (long) (100L * eff + 0.5f);

                        steel = Math.max(0L, steel - actualNeedSteel);
                        timber = Math.max(0L, timber - actualNeedTimber);
                        fuel = Math.max(0L, fuel - actualNeedFuel);
                        mechParts = Math.max(0L, mechParts - actualNeedMechParts);
                        manpower = Math.max(0L, manpower - actualNeedManpower);

                        float produceShip = eff * 1f;
                        float totalShip = this.shipsFrac + produceShip;
                        long wholeShip = (long) totalShip;
                        ships += wholeShip;
                        shipsFrac = totalShip - wholeShip;
                        // shipsFrac keeps its fraction even when the count is clamped to the cap.
                        if (ships > shipCap) ships = shipCap;
                    }
                }
            }
        }

        // ===== 新增：核反应堆生产（闸门：核开支倍率 > 0）=====
        float nukeMul = getNuclearSpendingProductionMul();
        // The reactor is gated by the nuclear spending multiplier instead of milOk, so
        // conscription does not stop it.
        if (nuclearReactorLevel > 0 && nukeMul > 0f && !isProductionPaused("nuclearreactor") && !nonCountryBuildings.contains("nuclearreactor")) {
            // Here maxTicks counts ticks, not batches, because each need already includes the
            // level. One level over one tick at dt 1 and full spending takes 2535 uranium, 68
            // steel, 26 fuel and 152 electronics.
            long maxTicks = (long) ticks;
            long needUranium = maxTicks * (long) nuclearReactorLevel * 2535L;
            long needSteel = maxTicks * (long) nuclearReactorLevel * 68L;
            long needFuel = maxTicks * (long) nuclearReactorLevel * 26L;
            long needElectronics = maxTicks * (long) nuclearReactorLevel * 152L;

            uranium += tryBuyDeficit("uranium", needUranium, uranium);
            steel += tryBuyDeficit("steel", needSteel, steel);
            fuel += tryBuyDeficit("fuel", needFuel, fuel);
            electronics += tryBuyDeficit("electronics", needElectronics, electronics);

            if (needUranium > 0) maxTicks = Math.min(maxTicks, uranium / ((long) nuclearReactorLevel * 2535L));
            if (needSteel > 0) maxTicks = Math.min(maxTicks, steel / ((long) nuclearReactorLevel * 68L));
            if (needFuel > 0) maxTicks = Math.min(maxTicks, fuel / ((long) nuclearReactorLevel * 26L));
            if (needElectronics > 0) maxTicks = Math.min(maxTicks, electronics / ((long) nuclearReactorLevel * 152L));

            if (maxTicks > 0) {
                float eff = dt * nukeMul * maxTicks;
                if (eff > 0f) {
                    long actualNeedUranium = (long) ((long) nuclearReactorLevel * 2535L * eff + 0.5f);
                    long actualNeedSteel = (long) ((long) nuclearReactorLevel * 68L * eff + 0.5f);
                    long actualNeedFuel = (long) ((long) nuclearReactorLevel * 26L * eff + 0.5f);
                    long actualNeedElectronics = (long) ((long) nuclearReactorLevel * 152L * eff + 0.5f);

                    uranium = Math.max(0L, uranium - actualNeedUranium);
                    steel = Math.max(0L, steel - actualNeedSteel);
                    fuel = Math.max(0L, fuel - actualNeedFuel);
                    electronics = Math.max(0L, electronics - actualNeedElectronics);

                    // Output is one weapon per level per effective tick, scaled by the nuclear
                    // multiplier through eff.
                    float produceNuke = eff * nuclearReactorLevel;
                    float totalNuke = this.nukeFrac + produceNuke;
                    long wholeNuke = (long) totalNuke;
                    nuclearWeapons += wholeNuke;
                    nukeFrac = totalNuke - wholeNuke;
                }
            }
        }

        // ===== 新增：空间中心生产（闸门：需要 spacecenter 科技）=====
        if (spaceCenterLevel > 0 && hasTechForUpgrade("spacecenter") && !isProductionPaused("spacecenter") && !nonCountryBuildings.contains("spacecenter")) {
            // The space centre needs the tech but is gated by neither milOk nor a spending
            // multiplier, so eff is just ticks × dt.
            long maxTicks = (long) ticks;
            long needAluminum = maxTicks * (long) spaceCenterLevel * 216L;
            long needElectronics = maxTicks * (long) spaceCenterLevel * 162L;
            long needMechParts = maxTicks * (long) spaceCenterLevel * 90L;
            long needFuel = maxTicks * (long) spaceCenterLevel * 18L;

            aluminum += tryBuyDeficit("aluminum", needAluminum, aluminum);
            electronics += tryBuyDeficit("electronics", needElectronics, electronics);
            mechParts += tryBuyDeficit("mechParts", needMechParts, mechParts);
            fuel += tryBuyDeficit("fuel", needFuel, fuel);

            if (needAluminum > 0) maxTicks = Math.min(maxTicks, aluminum / ((long) spaceCenterLevel * 216L));
            if (needElectronics > 0) maxTicks = Math.min(maxTicks, electronics / ((long) spaceCenterLevel * 162L));
            if (needMechParts > 0) maxTicks = Math.min(maxTicks, mechParts / ((long) spaceCenterLevel * 90L));
            if (needFuel > 0) maxTicks = Math.min(maxTicks, fuel / ((long) spaceCenterLevel * 18L));

            if (maxTicks > 0) {
                float eff = maxTicks * dt;
                if (eff > 0f) {
                    long actualNeedAluminum = (long) ((long) spaceCenterLevel * 216L * eff + 0.5f);
                    long actualNeedElectronics = (long) ((long) spaceCenterLevel * 162L * eff + 0.5f);
                    long actualNeedMechParts = (long) ((long) spaceCenterLevel * 90L * eff + 0.5f);
                    long actualNeedFuel = (long) ((long) spaceCenterLevel * 18L * eff + 0.5f);

                    aluminum = Math.max(0L, aluminum - actualNeedAluminum);
                    electronics = Math.max(0L, electronics - actualNeedElectronics);
                    mechParts = Math.max(0L, mechParts - actualNeedMechParts);
                    fuel = Math.max(0L, fuel - actualNeedFuel);

                    // Output is 0.2 satellites per level per tick. Level 1 at dt 1 needs five
                    // ticks for one satellite, with the remainder carried in satelliteFrac.
                    float produceSat = eff * 0.2f * spaceCenterLevel;
                    float totalSat = this.satelliteFrac + produceSat;
                    long wholeSat = (long) totalSat;
                    satellites += wholeSat;
                    satelliteFrac = totalSat - wholeSat;
                }
            }
        }

        // 本 tick 人力不足 → 显示 warning。3 分钟内不重复显示。
        if (hitConstraint && !hasShownManpowerWarning) {
            // A warning fires at most once per constrained stretch. The flag blocks repeats until
            // an unconstrained tick clears it, and the timestamp delays a new warning until three
            // minutes after the last one.
            long now = System.currentTimeMillis();
            // 3 × 60_000 ms is 180000 ms, the minimum spacing between warnings.
            if (now - lastManpowerWarningTime >= 3 * 60_000L) {
                hasShownManpowerWarning = true;
                lastManpowerWarningTime = now;
                // 只有当它是玩家自己的国家才弹
                if (GameManager.getInstance() != null && this == GameManager.getInstance().getPlayerCountry()) {
                    // Only the player's own country posts the message. Other countries still set
                    // the flag and timestamp above.
                    AppContext.log.post(new MessageRunnable(1));
                }
            }
        } else if (!hitConstraint) {
            // Any tick without a manpower shortfall re-arms the warning, still subject to the
            // three-minute spacing.
            hasShownManpowerWarning = false;
        }
    }
}
