/*
 * Models government forms as an extensible enum: built-in constants plus custom forms kept in a
 * static registry, each with a regime and editable ranges for taxes, military spending and
 * conscription. DEFAULT_FORMS holds the built-ins, ACTIVE_FORMS gives the order used by values()
 * and ordinal(), and VALUE_MAP resolves ids for valueOf and JSON reading. The static block fills
 * DEFAULT_FORMS and calls resetRegistry, so the registry starts as exactly the built-ins;
 * registerCustomForm, removeForm and setActiveForms then change it. Colors and icon textures are
 * derived on demand, with the icon id cached until reset.
 */
package game.country;

import com.badlogic.gdx.graphics.Color;

import app.assets.GameImages;
import app.assets.ImageManager;
import app.core.ScenarioHost;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GovernmentForm {
    public enum Regime {
        DEMOCRACY,
        AUTHORITARIANISM,
        TOTALITARIANISM,
        COMMUNISM;
        
        /**
         * Upper-cases before matching, so "communism" gives COMMUNISM; any failure, including a
         * null argument, falls back to DEMOCRACY instead of throwing.
         */
        public static Regime fromString(String v) {
            try {
                return Regime.valueOf(v.toUpperCase());
            } catch (Exception e) {
                return DEMOCRACY;
            }
        }
    }

    /**
     * Built-in forms in fixed order; not changed after the static block, and used both as the
     * reset source and as the last lookup fallback in valueOf.
     */
    private static final List<GovernmentForm> DEFAULT_FORMS = new ArrayList<>();
    /**
     * Current forms in display order; a form's ordinal is its index here, so adding or removing
     * forms shifts the ordinals, and so the shades, of later forms.
     */
    private static final List<GovernmentForm> ACTIVE_FORMS = new ArrayList<>();
    /**
     * Id-to-form lookup; every method that changes ACTIVE_FORMS updates this map in the same step.
     */
    private static final Map<String, GovernmentForm> VALUE_MAP = new HashMap<>();

    public static final GovernmentForm PARLIAMENTARY_REPUBLIC = new GovernmentForm("PARLIAMENTARY_REPUBLIC", "Parliamentary Republic", Regime.DEMOCRACY, 0, 50, 0, 40, 0, 20);
    public static final GovernmentForm MIXED_REPUBLIC = new GovernmentForm("MIXED_REPUBLIC", "Mixed Republic", Regime.DEMOCRACY, 0, 55, 0, 50, 0, 25);
    public static final GovernmentForm PRESIDENTIAL_REPUBLIC = new GovernmentForm("PRESIDENTIAL_REPUBLIC", "Presidential Republic", Regime.DEMOCRACY, 0, 60, 0, 60, 0, 30);
    public static final GovernmentForm CONSTITUTIONAL_MONARCHY = new GovernmentForm("CONSTITUTIONAL_MONARCHY", "Constitutional Monarchy", Regime.DEMOCRACY, 0, 55, 0, 50, 0, 25);
    public static final GovernmentForm ELECTIVE_MONARCHY = new GovernmentForm("ELECTIVE_MONARCHY", "Elective Monarchy", Regime.DEMOCRACY, 0, 50, 0, 60, 0, 25);
    public static final GovernmentForm DIRECT_DEMOCRACY = new GovernmentForm("DIRECT_DEMOCRACY", "Direct Democracy", Regime.DEMOCRACY, 0, 40, 0, 30, 0, 15);
    public static final GovernmentForm CITY_STATE = new GovernmentForm("CITY_STATE", "City State", Regime.DEMOCRACY, 0, 45, 0, 50, 0, 20);
    public static final GovernmentForm TECHNOCRACY = new GovernmentForm("TECHNOCRACY", "Technocracy", Regime.DEMOCRACY, 0, 70, 0, 40, 0, 20);
    public static final GovernmentForm ANARCHISM = new GovernmentForm("ANARCHISM", "Anarchism", Regime.DEMOCRACY, 0, 20, 0, 20, 0, 50);

    public static final GovernmentForm ABSOLUTE_MONARCHY = new GovernmentForm("ABSOLUTE_MONARCHY", "Absolute Monarchy", Regime.AUTHORITARIANISM, 10, 85, 10, 75, 5, 45);
    public static final GovernmentForm OLIGARCHY = new GovernmentForm("OLIGARCHY", "Oligarchy", Regime.AUTHORITARIANISM, 20, 70, 10, 70, 5, 40);
    public static final GovernmentForm THEOCRACY = new GovernmentForm("THEOCRACY", "Theocracy", Regime.AUTHORITARIANISM, 10, 80, 10, 80, 5, 50);
    public static final GovernmentForm BONAPARTISM = new GovernmentForm("BONAPARTISM", "Bonapartism", Regime.AUTHORITARIANISM, 10, 75, 10, 85, 5, 45);
    public static final GovernmentForm HORDE = new GovernmentForm("HORDE", "Horde", Regime.AUTHORITARIANISM, 0, 60, 10, 90, 10, 60);
    public static final GovernmentForm TRIBAL = new GovernmentForm("TRIBAL", "Tribal", Regime.AUTHORITARIANISM, 0, 50, 0, 70, 0, 40);

    public static final GovernmentForm AUTOCRACY = new GovernmentForm("AUTOCRACY", "Autocracy", Regime.TOTALITARIANISM, 20, 90, 30, 100, 20, 80);
    public static final GovernmentForm REBELS = new GovernmentForm("REBELS", "Rebels", Regime.TOTALITARIANISM, 0, 100, 0, 100, 0, 100);

    public static final GovernmentForm DICTATORSHIP_OF_PROLETARIAT = new GovernmentForm("DICTATORSHIP_OF_PROLETARIAT", "Communism", Regime.COMMUNISM, 30, 90, 20, 90, 10, 70);

    static {
        DEFAULT_FORMS.add(PARLIAMENTARY_REPUBLIC);
        DEFAULT_FORMS.add(MIXED_REPUBLIC);
        DEFAULT_FORMS.add(PRESIDENTIAL_REPUBLIC);
        DEFAULT_FORMS.add(CONSTITUTIONAL_MONARCHY);
        DEFAULT_FORMS.add(ELECTIVE_MONARCHY);
        DEFAULT_FORMS.add(DIRECT_DEMOCRACY);
        DEFAULT_FORMS.add(CITY_STATE);
        DEFAULT_FORMS.add(TECHNOCRACY);
        DEFAULT_FORMS.add(ANARCHISM);
        DEFAULT_FORMS.add(ABSOLUTE_MONARCHY);
        DEFAULT_FORMS.add(OLIGARCHY);
        DEFAULT_FORMS.add(THEOCRACY);
        DEFAULT_FORMS.add(BONAPARTISM);
        DEFAULT_FORMS.add(HORDE);
        DEFAULT_FORMS.add(TRIBAL);
        DEFAULT_FORMS.add(AUTOCRACY);
        DEFAULT_FORMS.add(REBELS);
        DEFAULT_FORMS.add(DICTATORSHIP_OF_PROLETARIAT);
        
        // Must run after the list is filled, since it copies DEFAULT_FORMS into the active
        // registry.
        resetRegistry();
    }

    public static GovernmentForm getDefault() {
        return PRESIDENTIAL_REPUBLIC;
    }
    
    public static List<GovernmentForm> getDefaultForms() {
        return new ArrayList<>(DEFAULT_FORMS);
    }

    /**
     * Adds only when the id is new; a later form with a known id, including a built-in one, is
     * ignored and the first stays registered.
     */
    public static void registerCustomForm(GovernmentForm form) {
        if (!VALUE_MAP.containsKey(form.id)) {
            ACTIVE_FORMS.add(form);
            VALUE_MAP.put(form.id, form);
        }
    }
    
    /**
     * Removing a built-in id takes it out of values() and shifts later ordinals, but valueOf still
     * finds it through the DEFAULT_FORMS fallback.
     */
    public static void removeForm(String id) {
        GovernmentForm f = VALUE_MAP.remove(id);
        if (f != null) {
            ACTIVE_FORMS.remove(f);
        }
    }

    /**
     * Stores a form as its id string and reads it back through valueOf, so an unknown id in the
     * data throws IllegalArgumentException while a JSON null yields null.
     */
    public static void registerSerializer(Json json) {
        json.setSerializer(GovernmentForm.class, new Json.Serializer<GovernmentForm>() {
            @Override
            public void write(Json json, GovernmentForm object, Class knownType) {
                String name = (object == null) ? null : object.name();
                json.writeValue(name);
            }

            @Override
            public GovernmentForm read(Json json, JsonValue jsonData, Class type) {
                if (jsonData == null || jsonData.isNull()) return null;
                return valueOf(jsonData.asString());
            }
        });
    }

    private final String id;
    public String displayName;
    public Regime regime;
    public float minTaxes, maxTaxes;
    public float minMilitarySpending, maxMilitarySpending;
    public float minConscription, maxConscription;
    public String iconName;
    public String colorHex;

    /**
     * Snapshot of the constructor ranges; resetRegistry copies these back into the mutable min/max
     * fields of the built-in forms.
     */
    public final float defaultMinTaxes, defaultMaxTaxes;
    public final float defaultMinMilitarySpending, defaultMaxMilitarySpending;
    public final float defaultMinConscription, defaultMaxConscription;

    public GovernmentForm(String id, String displayName, Regime regime, float minTaxes, float maxTaxes, float minMil, float maxMil, float minCons, float maxCons) {
        this.id = id;
        this.displayName = displayName;
        this.regime = regime;
        this.minTaxes = minTaxes;
        this.maxTaxes = maxTaxes;
        this.minMilitarySpending = minMil;
        this.maxMilitarySpending = maxMil;
        this.minConscription = minCons;
        this.maxConscription = maxCons;
        
        this.defaultMinTaxes = minTaxes;
        this.defaultMaxTaxes = maxTaxes;
        this.defaultMinMilitarySpending = minMil;
        this.defaultMaxMilitarySpending = maxMil;
        this.defaultMinConscription = minCons;
        this.defaultMaxConscription = maxCons;
    }

    /**
     * Drops every custom form and restores built-ins to their constructor ranges with no color or
     * icon override; setting resolvedIconId to -2 makes the next getIconTextureId call resolve
     * again. displayName, regime and displayNameRU are left as they are.
     */
    public static void resetRegistry() {
        ACTIVE_FORMS.clear();
        VALUE_MAP.clear();
        for (GovernmentForm f : DEFAULT_FORMS) {
            f.minTaxes = f.defaultMinTaxes;
            f.maxTaxes = f.defaultMaxTaxes;
            f.minMilitarySpending = f.defaultMinMilitarySpending;
            f.maxMilitarySpending = f.defaultMaxMilitarySpending;
            f.minConscription = f.defaultMinConscription;
            f.maxConscription = f.defaultMaxConscription;
            f.colorHex = null;
            f.iconName = null;
            f.resolvedIconId = -2;
            ACTIVE_FORMS.add(f);
            VALUE_MAP.put(f.id, f);
        }
    }

    public static void resetToDefaults() {
        resetRegistry();
    }

    /**
     * Replaces the registry with the given list in its order without resetting any form's fields;
     * if two forms share an id, both stay in the list and the map keeps the later one.
     */
    public static void setActiveForms(List<GovernmentForm> forms) {
        ACTIVE_FORMS.clear();
        VALUE_MAP.clear();
        for (GovernmentForm f : forms) {
            ACTIVE_FORMS.add(f);
            VALUE_MAP.put(f.id, f);
        }
    }

    public String name() {
        return id;
    }

    /**
     * Resolution order: the TERRORIST_ORGANIZATION alias maps to AUTOCRACY, then exact id,
     * upper-cased id, a case-insensitive scan of the active map, and finally the built-ins even if
     * removed. For example "city_state" is found at the upper-case step; an unmatched name throws.
     */
    public static GovernmentForm valueOf(String name) {
        if (name == null) return null;
        if ("TERRORIST_ORGANIZATION".equalsIgnoreCase(name)) return AUTOCRACY;
        
        GovernmentForm f = VALUE_MAP.get(name);
        if (f != null) return f;
        
        f = VALUE_MAP.get(name.toUpperCase());
        if (f != null) return f;

        for (Map.Entry<String, GovernmentForm> entry : VALUE_MAP.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(name)) return entry.getValue();
        }

        for (GovernmentForm g : DEFAULT_FORMS) {
            if (g.id.equalsIgnoreCase(name)) return g;
        }
        
        throw new IllegalArgumentException("No government form with name " + name);
    }

    /**
     * Returns a new array on each call, in ACTIVE_FORMS order.
     */
    public static GovernmentForm[] values() {
        return ACTIVE_FORMS.toArray(new GovernmentForm[0]);
    }

    /**
     * Linear search; returns -1 when the form is not in the active registry.
     */
    public int ordinal() {
        return ACTIVE_FORMS.indexOf(this);
    }

    /**
     * A parseable colorHex is returned as is, unshaded; otherwise the regime color is scaled by a
     * shade taken from the form's ordinal.
     */
    public Color getFormColor() {
        if (colorHex != null && !colorHex.isEmpty()) {
            try { return Color.valueOf(colorHex); } catch (Exception e) {}
        }

        Color regimeColor;
        switch (regime) {
            case DEMOCRACY: regimeColor = Color.valueOf("3b82f6ff"); break;
            case AUTHORITARIANISM: regimeColor = Color.valueOf("eab308ff"); break;
            case TOTALITARIANISM: regimeColor = Color.valueOf("4b5563ff"); break;
            case COMMUNISM: regimeColor = Color.valueOf("ef4444ff"); break;
            default: regimeColor = Color.GRAY; break;
        }

        int ordinal = this.ordinal();
        // Forms outside the registry get the shade of ordinal 0.
        if (ordinal < 0) ordinal = 0;
        
        // Cycles through five shades with multipliers 0.75, 0.87, 0.99, 1.11 and 1.23; ordinal 8,
        // for example, gives step 3 and 1.11. Each channel is clamped to 1 after scaling, and
        // alpha is untouched.
        int step = ordinal % 5;
        float multiplier = 0.75f + (step * 0.12f);

        Color finalColor = regimeColor.cpy();
        finalColor.r = Math.max(0, Math.min(1, finalColor.r * multiplier));
        finalColor.g = Math.max(0, Math.min(1, finalColor.g * multiplier));
        finalColor.b = Math.max(0, Math.min(1, finalColor.b * multiplier));
        
        return finalColor;
    }

    /**
     * -2 means not resolved yet and -1 means no icon was found; any other value is a cached
     * texture id.
     */
    private int resolvedIconId = -2;

    /**
     * The first result, including -1, is cached and returned by later calls whatever scenarioPath
     * they pass, until resetResolvedIcon or resetRegistry clears it.
     */
    public int getIconTextureId(String scenarioPath) {
        if (resolvedIconId != -2) return resolvedIconId;

        if (iconName == null || iconName.isEmpty()) {
            return resolvedIconId = -1;
        }

        try {
            // iconName is first treated as the name of a public static int field of GameImages and
            // read by reflection; a missing field throws and falls through to the scenario file
            // search.
            Field f = GameImages.class.getField(iconName);
            resolvedIconId = f.getInt(null);
            return resolvedIconId;
        } catch (Exception e) {
            if (scenarioPath != null && !scenarioPath.isEmpty()) {
                try {
                    // Paths are joined by plain concatenation, so scenarioPath needs its trailing
                    // separator; the icons subfolder is tried before the scenario root.
                    FileHandle file = ScenarioHost.findScenario(scenarioPath + "icons/" + iconName);
                    if (!file.exists()) file = ScenarioHost.findScenario(scenarioPath + iconName);
                    if (file.exists()) {
                        resolvedIconId = ImageManager.loadImage(2, file.path());
                        return resolvedIconId;
                    }
                } catch (Exception ex) {}
            }
        }
        
        resolvedIconId = -1;
        return -1;
    }

    public String displayNameRU;

    /**
     * A translation under "gov_" plus the id takes precedence; displayNameRU is used only when the
     * language setting is RU, and the id is the last fallback.
     */
    public String getLocalizedName() {
        String key = "gov_" + id;
        if (LanguageManager.hasKey(key)) return LanguageManager.getString(key);
        if ("RU".equalsIgnoreCase(GameSettings.getInstance().language)) {
            if (displayNameRU != null && !displayNameRU.isEmpty()) return displayNameRU;
        }
        return displayName != null ? displayName : id;
    }

    public void resetResolvedIcon() {
        resolvedIconId = -2;
    }
}
