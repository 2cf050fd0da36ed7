package game.country;

import app.assets.GameImages;
import app.text.LocalizedText;
import app.util.StringConcat;
import app.war.Ui;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Country {

    // --- Локализация ---
    public String customName = null;
    /**
     * These transient per-turn figures are not written by serializers that honour the modifier, so
     * they come back as 0 after loading until the next turn fills them.
     */
    public transient long lastManpowerDelta;
    public long lastNetGoldIncome;

    public int justificationProgress;

    // --- Финансовые и военные расходы ---
    public long lastGrossGold;
    public long lastArmyCost;
    public long lastMgmtCost;
    public float warExhaustion = 0f;

    // --- Поля для отчёта о доходах ---
    public transient long tributeGoldReceived = 0;
    public transient long tributeGoldPaid = 0;
    public transient long allianceSubsidyReceived = 0;
    public transient long allianceSubsidyPaid = 0;
    public transient long lastMarketImportCost = 0;

    public GovernmentForm currentForm = GovernmentForm.getDefault();

    /** Фактический процент налогов (0..100). */
    public float actualTaxation = 50.0f;

    /** Фактический процент рекрутов (0..100). */
    public float actualConscription = 30.0f;

    /** Фактический процент расходов на армию (0..100, влияет на качество армии). */
    public float actualMilitarySpending = 50.0f;

    /** Фактический процент расходов на соцзащиту (0..100). */
    public float actualSocialSecurity = 20.0f;

    /** Расход на соцзащиту за последний ход (золото). */
    public long lastSocialSecurityCost = 0;

    /** Расход на науку за последний ход (золото). */
    public long lastScienceCost = 0;

    /** Флаг активной эпидемии. */
    public boolean hasEpidemic = false;

    /** Темп снижения экономики для лечения эпидемии. Чем выше — тем дороже лечение. */
    public float epidemicCureEconomy = 0f;

    /** Ежедневные потери золота от эпидемии. */
    public transient long epidemicDailyGoldDrain = 0;

    /** Модификатор скорости роста населения. По умолчанию 1.0. */
    public float growthModifier = 1.0f;

    public long totalCasualties = 0;

    public long getIron() {
        return iron;
    }


    public long getManpower() {
        return manpower;
    }

    public long getInfantry() {
        return infantry;
    }

    public String tag;
    // Вес дипломатического влияния
    public Map<String, Integer> influenceMap;

    public int getInfluence(String otherTag) {
        // An unknown tag gives 0 influence. influenceMap itself must be set before this is called.
        Integer influence = influenceMap.get(otherTag);
        return influence != null ? influence : 0;
    }

    public long iron;           
    public long manpower;  
    public long mechParts;
    public int ironMineLevel;
    public int lightIndustryLevel;
    public int mechBarracksLevel;
    public int munitionsFactoryLevel;
    public long baseIronIncome;
    public long baseManpowerIncome;
    public long tradeGoldIncome;

    public long getIronIncome() { return baseIronIncome; }

    public long infantry;
    public long artillery;
    public long tanks;
    public long aircraft;
    public long ships;

    public long getMechParts() { return mechParts; }

    /**
     * Weighted army size: infantry 1.2, aircraft 2.4, tanks 6, artillery 12, ships 240 per unit,
     * with negative counts treated as 0. For example, 100 infantry, 2 artillery and 1 ship give
     * 120 + 24 + 240 = 384. Sums are built in float before truncation, so very large armies lose
     * precision.
     */
    public long getMilitaryCount() {
        float pts = (Math.max(0, infantry) * 1.2f) +
                (Math.max(0, artillery) * 12L) +
                (Math.max(0, tanks) * 6L);
        return (long) (Math.max(0, aircraft) * 2.4f + pts + Math.max(0, ships) * 240L);
    }



    public int territorySize;

    public float libertyDesire;
    // === ПОЛЯ УПРАВЛЕНИЯ ЭКОНОМИКОЙ ===

    public int autoIncomeLevel;
    public int financeLevel;

    // Локализация
    public String getLocalizedName() {
        // Если задано собственное имя - используем его
        String customName = this.customName;
        if (customName != null) {
            return customName;
        }

        String countryTag = getTag();
        GovernmentForm currentForm = this.currentForm;
        LanguageManager languageManager = LanguageManager.instance;
        // A null tag yields "Unknown" even when a government form is set; only customName takes
        // precedence over it.
        if (countryTag == null) return "Unknown";

        String upperTag = countryTag.toUpperCase();
        ConcurrentHashMap countryNames = LanguageManager.countryNames;
        if (currentForm != null) {
            // Суффиксы имени для формы правления, в порядке приоритета
            ArrayList<String> suffixes = new ArrayList<>();
            String formName = currentForm.name().toUpperCase();
            String regimeName = currentForm.regime.name().toUpperCase();
            switch (formName) {
                case "DIRECT_DEMOCRACY":
                    suffixes.add("_D");
                    break;
                case "REBELS":
                case "AUTOCRACY":
                    suffixes.add("_F");
                    break;
                case "TRIBAL":
                    suffixes.add("_T");
                    break;
                case "ABSOLUTE_MONARCHY":
                    suffixes.add("_M");
                    break;
                case "THEOCRACY":
                    suffixes.add("_Y");
                    suffixes.add("_M");
                    break;
                case "MIXED_REPUBLIC":
                    suffixes.add("_Q");
                    suffixes.add("_D");
                    suffixes.add("_R");
                    break;
                case "PARLIAMENTARY_REPUBLIC":
                    suffixes.add("_D");
                    suffixes.add("_R");
                    break;
                case "DICTATORSHIP_OF_PROLETARIAT":
                    suffixes.add("_C");
                    break;
                case "HORDE":
                    suffixes.add("_H");
                    break;
                case "CONSTITUTIONAL_MONARCHY":
                    suffixes.add("_N");
                    suffixes.add("_M");
                    break;
                case "PRESIDENTIAL_REPUBLIC":
                    suffixes.add("_I");
                    suffixes.add("_D");
                    suffixes.add("_R");
                    break;
                case "OLIGARCHY":
                    suffixes.add("_O");
                    suffixes.add("_M");
                    break;
                case "ANARCHISM":
                    suffixes.add("_A");
                    break;
                case "BONAPARTISM":
                    suffixes.add("_B");
                    suffixes.add("_M");
                    break;
                case "CITY_STATE":
                    suffixes.add("_D");
                    suffixes.add("_R");
                    break;
                case "TECHNOCRACY":
                    suffixes.add("_55TECHNOCRACY");
                    suffixes.add("_D");
                    break;
                case "ELECTIVE_MONARCHY":
                    suffixes.add("_E");
                    suffixes.add("_M");
                    break;
                default:
                    break;
            }
            // The generic "_<FORM>" and "_<REGIME>" suffixes come after the form-specific codes,
            // so a specific code wins whenever both keys exist.
            suffixes.add("_" + formName);
            suffixes.add("_" + regimeName);

            // Сначала ищем готовое имя по тегу с суффиксом
            for (String suffix : suffixes) {
                String nameKey = com.badlogic.gdx.scenes.scene2d.actions.a_2.c(upperTag, suffix);
                if (countryNames.containsKey(nameKey)) {
                    return (String) countryNames.get(nameKey);
                }
            }
            // Затем ключ локализации "country_<TAG><суффикс>"
            for (String suffix : suffixes) {
                String localeKey = StringConcat.concat("country_", upperTag, suffix);
                if (LanguageManager.hasString(localeKey)) {
                    return LanguageManager.getString(localeKey);
                }
            }
        }

        // Without a form-specific hit, the bare tag is tried before the language fallback.
        if (countryNames.containsKey(upperTag)) {
            return (String) countryNames.get(upperTag);
        }
        return LanguageManager.getFallbackCountryName(countryTag);
}
    public int getLightIndustryLevel() { return lightIndustryLevel; }
    public int getMechBarracksLevel() { return mechBarracksLevel; }
    public int getMaxBuildingLevel() {
        // Уровень зданий не ограничен
        return Integer.MAX_VALUE;
    }
    /**
     * The income upgrade is indexed by autoIncomeLevel - 1 while the other buildings use their raw
     * level; keep that offset if the starting level changes.
     */
    public long getIncomeUpgradeCost() { return applyCost("autoincome", 576,  1.28, autoIncomeLevel - 1); }
    public long getIronUpgradeCost() { return applyCost("ironmine", 1332,  1.32, ironMineLevel); }
    public long getMunitionsUpgradeCost() { return applyCost("munitionsfactory", 5717,  1.36, munitionsFactoryLevel); }
    public long getLightIndustryUpgradeCost() { return applyCost("lightindustry", 8568,  1.40, lightIndustryLevel); }
    public long getMechBarracksUpgradeCost() { return applyCost("mechbarracks", 19044,  1.40, mechBarracksLevel); }

    public long getMaxShips() {
        // Four ships per power tier, but at least 1, even at tier 0 or below. For example, tier 3
        // allows 12.
        return Math.max(1, powerTier * 4L);
    }

    public double getManagementCost() {
        int territorySize = this.territorySize;
        // A country with no territory pays no management cost, before any tech factor is applied.
        if (territorySize <= 0) return 0;
        // Базовая ставка растёт линейно с размером территории.
        // Уровень Финансов снижает базовую стоимость бюрократии.
        double base = Math.max(0.0, territorySize / 64.525 / Math.max(0.1, this.financeLevel * 0.5 + 0.5));


        // === БОНУСЫ ОТ ТЕХНОЛОГИЙ ===
        double costFactor;

        // Кодекс законов (-5% бюрократии)
        if (hasTech("tech_code_of_laws")) {
            costFactor = 0.95;
        } else {
            costFactor = 1.0;
        }

        // Система дорог (-5% бюрократии)
        if (hasTech("tech_road_building")) {
            costFactor -= 0.05;
        }

        // Феодализм (-8% бюрократии)
        if (hasTech("tech_feudalism")) {
            costFactor -= 0.08;
        }

        // Каноническое право (-5% бюрократии)
        if (hasTech("tech_canon_law")) {
            costFactor -= 0.05;
        }

        // Меркантилизм (-10% бюрократии)
        if (hasTech("tech_mercantilism")) {
            costFactor -= 0.1;
        }

        // Конституция (-8% бюрократии)
        if (hasTech("tech_constitution")) {
            costFactor -= 0.08;
        }

        // Колониальная администрация (-8% бюрократии)
        if (hasTech("tech_colonial_administration")) {
            costFactor -= 0.08;
        }

        // Индустриальное планирование (-8% бюрократии)
        if (hasTech("tech_industrial_planning")) {
            costFactor -= 0.08;
        }

        // Глобализация (-15% бюрократии)
        if (hasTech("tech_globalization")) {
            costFactor -= 0.15;
        }

        // Цифровое правительство (-15% бюрократии)
        if (hasTech("tech_digital_government")) {
            costFactor -= 0.15;
        }

        // ИИ-управление (-20% бюрократии)
        if (hasTech("tech_ai_governance")) {
            costFactor -= 0.2;
        }

        // Множитель не ниже 0.1 (защита от нулевой бюрократии)
        return Math.max(0.1, costFactor) * base;
    }

    public String getIncomeReport() {
        StringBuilder sb = new StringBuilder();
        sb.append("--- [ ");
        LocalizedText.appendLocalized("upg_eco", " ] ---\n", sb);

        // Gross here excludes the tax share, so the gross and tax lines add back up to
        // lastGrossGold. For example, 2,000,000 workers at 50% taxation give 2,000,000 * 50 *
        // 0.00001 = 1000 tax. The result is clamped at 0 so the line never shows "+-".
        long grossIncome = (lastGrossGold - (long)(getWorkersCount() * actualTaxation * 0.00001f));
        if (grossIncome < 0) grossIncome = 0;
        sb.append(LanguageManager.getString("res_gold")).append(" ").append(LanguageManager.getString("ingame_inc")).append(": +").append(Ui.formatNumber(grossIncome)).append("\n");

        long taxIncome = (long)(getWorkersCount() * actualTaxation * 0.00001f);
        if (taxIncome > 0)
                sb.append(LanguageManager.getString("dip_taxation")).append(": +").append(Ui.formatNumber(taxIncome)).append("\n");

        if (tradeGoldIncome > 0) {
            LocalizedText.appendLocalized("ingame_tab_trade", ": +", sb);
            sb.append(Ui.formatNumber(tradeGoldIncome)).append("\n");
        }
        if (tributeGoldReceived > 0) {
            LocalizedText.appendLocalized("dip_puppet", ": +", sb);
            sb.append(Ui.formatNumber(tributeGoldReceived)).append("\n");
        }
        if (allianceSubsidyReceived > 0)
            sb.append(LanguageManager.getString("alliance_subsidies_desc").replace(": {0}%", "")).append(": +").append(Ui.formatNumber(allianceSubsidyReceived)).append("\n");

        sb.append("\n--- [ ").append(LanguageManager.getString("upg_pol")).append(" ] ---\n\n");
        // Management is printed as an absolute value after a fixed "-", so the sign stored in
        // lastMgmtCost does not matter here.
        sb.append(LanguageManager.getString("st_management")).append(": -").append(Ui.formatNumber(Math.abs(lastMgmtCost))).append("\n");
        sb.append(LanguageManager.getString("upg_mil")).append(": -").append(Ui.formatNumber(lastArmyCost)).append("\n");
        if (tributeGoldPaid > 0) {
            LocalizedText.appendLocalized("dip_puppet", ": -", sb);
            sb.append(Ui.formatNumber(tributeGoldPaid)).append("\n");
        }
        if (allianceSubsidyPaid > 0)
            sb.append(LanguageManager.getString("alliance_subsidies_desc").replace(": {0}%", "")).append(": -").append(Ui.formatNumber(allianceSubsidyPaid)).append("\n");

        // Затраты на соцзащиту
        if (lastSocialSecurityCost > 0) {
            LocalizedText.appendLocalized("cgsdiplomacymenu_socialsecuritylabel", ": -", sb);
            sb.append(Ui.formatNumber(lastSocialSecurityCost)).append("\n");
        }
        // Вклад на науку
        if (lastScienceCost > 0) {
            LocalizedText.appendLocalized("cgsdiplomacymenu_sciencelabel", ": -", sb);
            sb.append(Ui.formatNumber(lastScienceCost)).append("\n");
        }

        // Импортный рынок товаров
        if (lastMarketImportCost > 0)
            sb.append(LanguageManager.getString("ingame_tab_trade") + " " + LanguageManager.getString("ui_bracket_imports"))
              .append(": -").append(Ui.formatNumber(lastMarketImportCost)).append("\n");

        // Затраты на эпидемию: ежедневные потери плюс стоимость лечения
        if (hasEpidemic) {
            // Cure cost is population * 0.005 * epidemicCureEconomy, with population floored at
            // 10,000. For example, 1,000,000 people at 0.2 cost 1000; any population below 10,000
            // is charged as 10,000.
            long cureCost = (long)(Math.max(10000L, getTotalPopulation()) * 0.005 * epidemicCureEconomy);
            long total = epidemicDailyGoldDrain + cureCost;
            if (total > 0)
                sb.append(LanguageManager.getString("ingame_epidemic_title")).append(": -").append(Ui.formatNumber(total)).append("\n");
        }

        int workerEff = (int)(getWorkerEfficiency() * 100f);
        sb.append("\n").append(LanguageManager.getString("dip_workers")).append(": ").append(workerEff).append("%\n");

        if (warExhaustion > 0.01f) {
            // The multiplier shown is 1 + 4 * exhaustion, truncated to an int, so 0.3 exhaustion
            // displays as "x2" rather than 2.2. Exhaustion at or below 0.01 is not shown at all.
            sb.append(LanguageManager.getString("war_exhaustion")).append(": ").append((int)(warExhaustion * 100)).append("% (x").append((int)(1.0 + warExhaustion * 4.0)).append(" ").append(LanguageManager.getString("upg_mil")).append(")\n");
        }

        long dynGoldPerSec = getDynamicGoldIncomePerSec();
        sb.append("\n").append(LanguageManager.getString("ingame_tt_income")).append(": ");
        // Negative rates carry their own minus sign from formatNumber, so "+" is added only for
        // zero and positive values.
        if (dynGoldPerSec >= 0) {
            sb.append("+").append(Ui.formatNumber(dynGoldPerSec)).append("/s");
        } else {
            sb.append(Ui.formatNumber(dynGoldPerSec)).append("/s");
        }
        return sb.toString();
    }


    public String getManpowerReport() {
        StringBuilder sb = new StringBuilder();
        long totalPop = getTotalPopulation();
        // Clamped to 1 so the worker percentage below never divides by zero.
        if (totalPop <= 0) totalPop = 1;
        long workers = getWorkersCount();
        long military = getMilitaryCount();

        sb.append("--- [ ").append(LanguageManager.getString("dip_population")).append(" ] ---\n");
        sb.append(LanguageManager.getString("dip_total_pop")).append(": ").append(Ui.formatNumber(totalPop)).append("\n");
        sb.append(LanguageManager.getString("growth_modifier")).append(": ").append((int)(growthModifier * 100)).append("%\n");
        long estimatedGrowth = 0;
        // Casualties feed back as 1% of the total per day, at least 1 once there are any. For
        // example, 250 casualties give 2, because 2.5 is truncated.
        double baseRate = totalCasualties > 0 ? Math.max(1L, (long)(totalCasualties * 0.01f)) : 0;
        estimatedGrowth += baseRate;

        // Happiness growth is estimated only in low war exhaustion (below 0.2) and for populations
        // above 100.
        if (warExhaustion < 0.2f && totalPop > 100) {
            float happiness = 0f;
            // Each factor only adds when below its threshold. For example, taxation 30 gives 0.4,
            // conscription 10 gives 0.25 and social security 20 gives 0.4, for 1.05 before the
            // politics penalty.
            if (actualTaxation < 50f) happiness += (50f - actualTaxation) / 50f;
            if (actualConscription < 20f) happiness += (20f - actualConscription) / 20f * 0.5f;
            happiness += actualSocialSecurity / 50f;
            happiness -= getPoliticsHappinessPenalty();
            if (happiness > 0) {
                // Growth is population * 0.0005 * happiness plus happiness * 10, at least 1. For
                // example, 1,000,000 people at 1.0 happiness give 500 + 10 = 510.
                long happinessRate = (long)(totalPop * 0.0005f * happiness) + (long)(happiness * 10.0f);
                estimatedGrowth += Math.max(1L, happinessRate);
            }
        }
        sb.append(LanguageManager.getString("dip_pop_growth")).append(": +").append(Ui.formatNumber(estimatedGrowth)).append("/").append(LanguageManager.getString("day")).append("\n");
        sb.append("\n[I:").append(GameImages.statWorker).append("] ").append(LanguageManager.getString("dip_workers")).append(": ").append((int)((float)workers / totalPop * 100)).append("%\n");
        sb.append(LanguageManager.getString("dip_efficiency")).append(": ").append((int)(getWorkerEfficiency() * 100)).append("%\n");

        // 4. Служилые
        sb.append("\n[I:").append(GameImages.iconManpower).append("] ").append(LanguageManager.getString("dip_soldiers_active")).append(": ").append(Ui.formatNumber(military)).append("\n");
        sb.append(LanguageManager.getString("dip_soldiers_reserve")).append(": ").append(Ui.formatNumber(manpower));

        long maxReserve = (long)((actualConscription / 100f) * totalPop);
        long availableReserve = Math.max(0, maxReserve - military);

        // Изменение резерва за последний день
        if (actualConscription >= 0.5f) {
            // The colour tags are closed by the trailing "[]" on the next line. Negative values
            // get no explicit "-" because formatNumber already prints one.
            String deltaColor = lastManpowerDelta > 0 ? "[#44FF44]+" : (lastManpowerDelta < 0 ? "[#FF4444]" : "[]");
            sb.append(" (").append(deltaColor).append(Ui.formatNumber(lastManpowerDelta)).append("/").append(LanguageManager.getString("day")).append("[])\n");
            // Прирост резерва
            float unemploymentFactor = Math.max(0.1f, (1.5f - (actualTaxation / 100f)));

            // Эффективность рабочих
            float finalWorkerEff = getWorkerEfficiency() * getProductionSpeedBonus();

            double militaryDrain = baseManpowerIncome * finalWorkerEff * unemploymentFactor * 0.06f;
            double peacetimeBonus = (maxReserve * 0.002f) * unemploymentFactor;
            // Shows the larger of the worker-based drain and 0.2% of the maximum reserve, never
            // less than 1.
            long recruitmentGrowth = (long)Math.max(militaryDrain, peacetimeBonus);
            if (recruitmentGrowth < 1) recruitmentGrowth = 1;

            // Reserve capacity is the conscription share of population minus the active army, and
            // it is never negative. Once manpower reaches it, the growth line is replaced by the
            // maximum note.
            if (manpower >= availableReserve) {
                sb.append(" (").append(LanguageManager.getString("dip_reserve_max")).append(")\n");
            } else {
                sb.append("\n").append(LanguageManager.getString("dip_reserve_growth")).append(": +").append(Ui.formatNumber(recruitmentGrowth)).append("/").append(LanguageManager.getString("day")).append("\n");
            }
        } else {
            sb.append("\n");
        }

// 5. Рекруты
        sb.append(LanguageManager.getString("dip_conscription")).append(": ").append((int)actualConscription).append("%\n");

// 6. Эффективность армии
        sb.append("\n--- [ ").append(LanguageManager.getString("dip_military_needs")).append(" ] ---\n");
        sb.append(LanguageManager.getString("dip_efficiency")).append(": ");

        return StringConcat.appendAndBuild(sb, (int)(getMilitaryEfficiency() * 100), "%\n");
    }

    public int powerTier;

    public float getMilitarySpendingProductionMul() {
        float m = this.actualMilitarySpending;
        // Spending up to 15% yields 0, then rises linearly to 1 at 50% and stays at 1 above that.
        // For example, 32.5% gives 0.5.
        if (m < 1f)  return 0f;     // нет военных расходов
        if (m <= 15f) return 0f;    // 1-15%: множитель 0
        if (m <= 50f) return (m - 15f) / 35f;  // 15-50%: линейный рост
        return 1f;                   // >50%: полная производительность
    }

    /** Множитель качества армии от военных расходов. 0 при нулевых расходах. */
    public float getMilitaryQualityMultiplier() {
        float m = this.actualMilitarySpending;

        // Below 50% this is spending / 50, so 25% gives 0.5. Negative spending would give a
        // negative multiplier.
        if (m <= 50f) {
            // 0–50%: линейный рост от 0 до 1.0
            return  (m / 50f);
        } else {
            return com.badlogic.gdx.scenes.scene2d.actions.a_2.a(m, 50f, 50f, 1.0f);
        }
    }

    /**
     * Множитель радиуса от военных расходов.
     * 0–50%: квадратичный рост от 0 до 1.0.
     * 50–100%: линейный рост от 1.0 до 1.7.
     */
    public float getMilitaryQualityRadiusMultiplier() {
        float m = this.actualMilitarySpending;
        // Both branches give 1.0 at exactly 50%, so the curve is continuous. For example, 25%
        // gives 0.25 and 75% gives 1.35.
        if (m <= 50f) {
            float t = m / 50f;        // 0..1
            return t * t;             // квадратично: 0 -> 1.0
        } else {
            float t = (m - 50f) / 50f; // 0..1
            return t * 0.7f + 1.0f;    // линейно: 1.0 -> 1.7
        }
    }

    public float getMilitaryAttack() {
        // Bonuses are additive on top of 1.0. With every listed tech, attack reaches 1.745.
        float attack;
        if (hasTech("tech_archery")) {
            attack = 1.02f;
        } else {
            attack = 1.0f;
        }
        if (hasTech("tech_bronze_working")) {
            attack += 0.02f;
        }
        if (hasTech("tech_military_tactics")) {
            attack += 0.02f;
        }
        if (hasTech("tech_basic_arms")) {
            attack += 0.035f;
        }
        if (hasTech("tech_gunpowder")) {
            attack += 0.035f;
        }
        if (hasTech("tech_heavy_cavalry")) {
            attack += 0.035f;
        }
        if (hasTech("tech_artillery")) {
            attack += 0.045f;
        }
        if (hasTech("tech_flintlock_muskets")) {
            attack += 0.045f;
        }
        if (hasTech("tech_musketeer_corps")) {
            attack += 0.045f;
        }
        if (hasTech("tech_armor")) {
            attack += 0.055f;
        }
        if (hasTech("tech_aviation")) {
            attack += 0.055f;
        }
        if (hasTech("tech_blitzkrieg")) {
            attack += 0.055f;
        }
        if (hasTech("tech_precision_guided")) {
            attack += 0.07f;
        }
        if (hasTech("tech_stealth_technology")) {
            attack += 0.07f;
        }
        if (hasTech("tech_drone_warfare")) {
            attack += 0.07f;
        }
        if (hasTech("tech_orbital_weapons")) {
            attack += 0.07f;
        }
        return attack;
    }

    public float getMilitaryDefense() {
        // Additive like attack. With every listed tech, defense reaches 1.695.
        float defense;
        if (hasTech("tech_spearmen")) {
            defense = 1.02f;
        } else {
            defense = 1.0f;
        }
        if (hasTech("tech_shield_wall")) {
            defense += 0.02f;
        }
        if (hasTech("tech_bronze_working")) {
            defense += 0.02f;
        }
        if (hasTech("tech_military_tactics")) {
            defense += 0.02f;
        }
        if (hasTech("tech_castle_defense")) {
            defense += 0.035f;
        }
        if (hasTech("tech_crossbow")) {
            defense += 0.035f;
        }
        if (hasTech("tech_basic_arms")) {
            defense += 0.035f;
        }
        if (hasTech("tech_fortification_engineering")) {
            defense += 0.045f;
        }
        if (hasTech("tech_flintlock_muskets")) {
            defense += 0.045f;
        }
        if (hasTech("tech_pike_and_shot")) {
            defense += 0.045f;
        }
        if (hasTech("tech_radar")) {
            defense += 0.055f;
        }
        if (hasTech("tech_trench_warfare")) {
            defense += 0.055f;
        }
        if (hasTech("tech_armor")) {
            defense += 0.055f;
        }
        if (hasTech("tech_cyber_warfare")) {
            defense += 0.07f;
        }
        if (hasTech("tech_precision_guided")) {
            defense += 0.07f;
        }
        if (hasTech("tech_stealth_technology")) {
            defense += 0.07f;
        }
        return defense;
    }

    // Отношение допустимого числа солдат (по рекрутам) к текущей армии, от 0.2 до 1.0
    public float getMilitaryEfficiency() {
        // The session flag forces full efficiency only for the player's own country; AI countries
        // still use the formula.
        if (GameSession.getCurrent() != null && GameSession.getCurrent().fullMilitaryEfficiency && isPlayerCountry()) {
            return 1.0f;
        }
        // Uses the same weights as getMilitaryCount but without clamping negative counts; keep the
        // weights of the two in step.
        float pts = infantry * 1.2f + artillery * 12L + tanks * 6L;
        long armySize = (long) (aircraft * 2.4f + pts + ships * 240L);
        // An empty army gets 0.15, which is below the 0.2 floor that every nonempty army gets.
        if (armySize <= 0) {
            return 0.15f;
        }
        float totalPop = getTotalPopulation();
        long allowedSoldiers = (long) (actualConscription / 100f * totalPop);
        if (allowedSoldiers <= 0) {
            return 0.2f;
        }
        // Allowed soldiers divided by army size, clamped to 0.2..1.0. For example, 30%
        // conscription of 1,000,000 people allows 300,000; against an army size of 600,000 that
        // gives 0.5.
        return Math.max(0.2f, Math.min(1.0f, (float) allowedSoldiers / armySize));
    }

    public int getMunitionsFactoryLevel() { return munitionsFactoryLevel; }

    public int getIronMineLevel() { return ironMineLevel; }

    public int getJustificationProgress() { return justificationProgress; }
    public long getLastGrossGold() { return lastGrossGold; }
    public long getLastNetGoldIncome() { return lastNetGoldIncome; }
    public float getLibertyDesire() { return libertyDesire; }
}
