/*
 * Holds the game's user settings in one lazily created shared instance, which getInstance fills
 * from the "CGS_Settings" preferences with defaults, range checks, migration of an older
 * orientation key and device-based guesses for UI scale, graphics quality and monitor. Settings
 * screens change the public fields directly or through the setters and adjusters, and save writes
 * the persisted fields back under the same keys. stashSettings copies the live values into the
 * saved* fields and loadFromFields copies them back, so a screen can stash on entry and restore to
 * drop edits. refreshMonitors and refreshResolutions rebuild the display lists, the resolution
 * list depending on monitorIndex.
 */
package game.country;

import android.content.SharedPreferences;

import app.core.ScenarioHost;
import com.badlogic.gdx.backends.android.AndroidPreferences;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

// Настройки игры: графика, громкость, язык, полноэкранный режим, окно.
// Синглтон — один экземпляр хранит текущее состояние всех параметров.

public final class GameSettings {

	/**
	 * Shared instance, set only by getInstance after loading completes.
	 */
	public static GameSettings instance;

	// ---- Game Metadata ----
	public String language;
	public boolean languageSet;
	/**
	 * 0 or below means unlimited, as targetFpsLabel shows; cycleTargetFps steps through 30, 60,
	 * 120 and 0.
	 */
	public int targetFps;
	public String borderColorHex;
	/**
	 * Kept within 0..60 by getInstance and adjustAutosave; 0 means autosave off.
	 */
	public int autosaveIntervalMinutes;
	/**
	 * getInstance resets any value outside 0..2 to 2.
	 */
	public int windowMode;           // по умолчанию 2
	public int resolutionIndex;
	/**
	 * 1 is labelled portrait, 2 auto, and any other value landscape.
	 */
	public int orientationMode;
	public String gradientColorHex;
	public String glowColorHex;
	public int playerAge;
	public boolean ageSet;
	public boolean tutorialEnabled;
	public boolean tutorialPassed;
	public String playerName;
	/**
	 * Kept within 0.5..2.5 by getInstance and adjustUiScale.
	 */
	public float uiScale;
	public boolean hapticEnabled;
	public float borderModifier;
	public float sdfModifier;
	public boolean coloredGradientMode;
	public float gradientAlpha;
	public boolean coloredGlowMode;
	public float glowModifier;
	public boolean bordersDisabled;
	public boolean cloudsEnabled;
	public boolean terrainShaderEnabled;
	// ---- Settings buffer ----
	public int savedWindowMode;
	/**
	 * The saved* fields form a snapshot written by stashSettings and read back by loadFromFields;
	 * save never writes them.
	 */
	public boolean savedTutorialEnabled;
	public boolean savedTutorialPassed;
	public String savedBorderColorHex;
	public int savedPlayerAge;
	public boolean savedAgeSet;
	public float savedSoundVolume;
	public int savedAutosaveMinutes;
	public int savedResolutionIndex;
	public int savedMonitorIndex;
	/**
	 * Live value, not part of the snapshot: -1..2 after loading, and graphicsQualityLabel also has
	 * a label for 99.
	 */
	public int graphicsQuality;
	public float fontScale;
	public int savedTargetFps;
	public boolean savedNotifications;
	public int savedOrientationMode;
	public float savedFontScale;
	public float savedUiScale;
	public String savedLanguage;  
	public  int  savedGraphicsQuality;
	public float savedMusicVolume;
	public boolean savedHapticEnabled;
	public boolean savedVsync;
	public float savedBorderModifier;
	public float savedSdfModifier;
	public boolean savedCutoutMode;
	public boolean savedColoredGradientMode;
	public float savedGradientAlpha;
	public boolean savedColoredGlowMode;
	public float savedGlowModifier;
	public boolean notifications;
	public boolean vsync;
	public boolean autoSave;
	/**
	 * Clamps to 0..1, so 1.4 becomes 1 and -0.2 becomes 0.
	 */
	public void setMusicVolume(float value) {
		musicVolume = Math.max(0f, Math.min(1f, value));
	}
	public String savedGradientColorHex;
	public String savedGlowColorHex;
	public boolean cutoutMode;

	public ArrayList<int[]> resolutions;                // {ширина, высота} для каждого доступного разрешения

	public boolean savedShowFps;
	public float musicVolume;
	public float soundVolume;
	public boolean showFps;
	public boolean savedAutoSave;

	/**
	 * Index into the array returned by getMonitors; getInstance resets it to 0 when it is not
	 * below monitorCount.
	 */
	public int monitorIndex;

	// Простой флаг в SharedPreferences (ключ "1939")
	public boolean legacyFlag;
	public boolean savedBordersDisabled;
	public boolean savedCloudsEnabled;
	public boolean savedTerrainShaderEnabled;
	/**
	 * At least 1 after refreshMonitors, which falls back to a single default entry.
	 */
	public int monitorCount;
	// Доступные языки (код + сокращение для UI)
	public static final String[] LANGUAGE_CODES = {
		"RU", "EN", "ZH", "FR", "IT", "ES", "PT", "TR", "DE", "JA", "KO", "AR", "ZH_TW"
	};

	/**
	 * Parallel to LANGUAGE_CODES, same order and length, 13 entries each.
	 */
	public static final String[] LANGUAGE_ABBREVIATIONS = {
		"RUS", "ENG", "CHI", "FRA", "ITA", "SPA", "POR", "TUR", "GER", "JAP", "SOK", "SAU", "CHI"
	};
	/**
	 * Display text for each entry of resolutions, at the same index.
	 */
	public ArrayList<String> resolutionLabels;
	/**
	 * Landscape sizes, largest first; refreshResolutions swaps each pair to portrait shape when
	 * the screen is taller than wide.
	 */
	public static final int[][] RESOLUTIONS = {
		{3840, 2160}, {2560, 1440}, {2560, 1080}, {1920, 1200}, {1920, 1080},
		{1680, 1050}, {1600, 900},  {1440, 900},  {1366, 768},  {1280, 1024},
		{1280, 800},  {1280, 720},  {1152, 864},  {1024, 768},  {800, 600}
	};
	/**
	 * One "n: name" label for each monitor, built by refreshMonitors.
	 */
	public ArrayList<String> monitorLabels;

	/**
	 * Private so that getInstance is the only creator; the graphics defaults match the fallbacks
	 * getInstance passes to the preference reads.
	 */
	private GameSettings() {
		resolutions = new ArrayList<>();
		resolutionLabels = new ArrayList<>();
		monitorLabels = new ArrayList<>();
		monitorCount = 1;
		orientationMode = 0;
		fontScale = 1.0f;
		legacyFlag = false;
		borderModifier = 1.25f;
		sdfModifier = 1.55f;
		coloredGradientMode = false;
		gradientColorHex = "#000000";
		borderColorHex = "#0D0D0D";
		gradientAlpha = 0.30f;
		coloredGlowMode = true;
		glowColorHex = "#FFFFFF";
		glowModifier = 2.00f;
		bordersDisabled = false;
		cloudsEnabled = true;
		terrainShaderEnabled = false;
	}

	// Применение графического режима: в этой версии ничего не делает
	public static void initHelper() {
	}

	/**
	 * Builds the instance on first call by reading every key and then checking ranges; later calls
	 * return the same object. Needs ScenarioHost.log and ScenarioHost.graphics to be set first,
	 * since both are used while loading.
	 */
	public static GameSettings getInstance() {
		if (instance == null) {
			GameSettings gs = new GameSettings();
			// Same store name that save opens through getPreferences, so values written there are
			// read back here.
			SharedPreferences prefs = ScenarioHost.log.getSharedPreferences("CGS_Settings", android.content.Context.MODE_PRIVATE);

			gs.borderModifier = prefs.getFloat("border_modifier", 1.25f);
			gs.sdfModifier = prefs.getFloat("sdf_modifier", 1.55f);

			gs.musicVolume     = prefs.getFloat("musicVolume", 0.7f);
			gs.soundVolume     = prefs.getFloat("soundVolume", 0.8f);
			gs.showFps         = prefs.getBoolean("showFPS", false);
			gs.notifications   = prefs.getBoolean("notifications", true);
			gs.autoSave        = prefs.getBoolean("autoSave", true);
			gs.autosaveIntervalMinutes = prefs.getInt("autosaveIntervalMinutes", 7);
			// An older store with autosave off and no interval key gets interval 0 rather than the
			// default 7.
			if (!gs.autoSave && !prefs.contains("autosaveIntervalMinutes")) gs.autosaveIntervalMinutes = 0;
			// Clamp to 0..60, so a stored 90 becomes 60 and -3 becomes 0.
			if (gs.autosaveIntervalMinutes < 0) gs.autosaveIntervalMinutes = 0;
			if (gs.autosaveIntervalMinutes > 60) gs.autosaveIntervalMinutes = 60;
			gs.windowMode      = prefs.getInt("windowMode", 2);
			gs.resolutionIndex = prefs.getInt("resolutionIndex", 0);

			// Migrates the older boolean "portraitMode" key: true maps to 1 (portrait), false to 0
			// (landscape).
			if (prefs.contains("orientationMode"))
				gs.orientationMode = prefs.getInt("orientationMode", 0);
			else if (prefs.contains("portraitMode"))
				gs.orientationMode = prefs.getBoolean("portraitMode", false) ? 1 : 0;
			else
				gs.orientationMode = 0;

			// With no stored index, the monitor at virtual position (0,0) is chosen; if
			// getMonitors throws, index 0 stays.
			if (prefs.contains("monitorIndex")) {
				gs.monitorIndex = prefs.getInt("monitorIndex", 0);
			} else {
				gs.monitorIndex = 0;
				try {
					var mons = ScenarioHost.graphics.getMonitors();
					for (int j = 0; j < mons.length; j++) {
						if (mons[j].virtualX == 0 && mons[j].virtualY == 0) { gs.monitorIndex = j; break; }
					}
				} catch (Exception ignored) {}
			}
			gs.language        = prefs.getString("language", "RU");
			gs.languageSet     = prefs.getBoolean("languageSet", false);
			gs.graphicsQuality = prefs.getInt("graphicsQuality", 1);
			// A stored scale outside 0.5..2.5 falls back to 1.0.
			if (prefs.contains("uiScale")) {
				gs.uiScale = prefs.getFloat("uiScale", 1.0f);
				if (gs.uiScale < 0.5f || gs.uiScale > 2.5f) gs.uiScale = 1.0f;
			} else {
				// Uses the shorter side so the same device gets the same scale in either
				// orientation, e.g. 1080×2316 gives 1080 and so 1.6, 800 gives 1.3 and exactly 720
				// gives 1.2.
				int screenMin = Math.min(ScenarioHost.graphics.getWidth(), ScenarioHost.graphics.getHeight());
				// Берём меньшую сторону экрана для определения плотности
				gs.uiScale = screenMin >= 1440 ? 2.0f  // QHD+ (1440×2772 и выше)
					: screenMin >= 1080 ? 1.6f  // FHD+ (1080×2316)
					: screenMin >   720 ? 1.3f  // HD+   (720×1600)
					: screenMin ==  720 ? 1.2f  // HD    (720×1280)
					: 1.0f;                      // маленький / VGA
			}
			if (prefs.contains("fontScale")) {
				gs.fontScale = prefs.getFloat("fontScale", 1.0f);
				if (gs.fontScale < 0.5f || gs.fontScale > 2.5f) gs.fontScale = 1.0f;
			} else {
				gs.fontScale = 1.0f;
			}
			gs.hapticEnabled   = prefs.getBoolean("hapticEnabled", true);
			gs.vsync           = prefs.getBoolean("vsync", false);
			gs.tutorialEnabled = prefs.getBoolean("tutorialEnabled", true);
			gs.tutorialPassed  = prefs.getBoolean("tutorialPassed", false);
			gs.playerName      = prefs.getString("playerName", "Player");
			gs.playerAge       = prefs.getInt("playerAge", 0);
			gs.ageSet          = prefs.getBoolean("ageSet", false);
			gs.cutoutMode      = prefs.getBoolean("cutoutMode", false);
			gs.targetFps       = prefs.getInt("targetFPS", ScenarioHost.log == null ? 0 : 60);
			gs.legacyFlag      = prefs.getBoolean("1939", false);
			gs.coloredGradientMode = prefs.getBoolean("coloredGradientMode", false);
			gs.gradientColorHex = prefs.getString("gradientColorHex", "#000000");
			gs.borderColorHex = prefs.getString("borderColorHex", "#0D0D0D");
			gs.gradientAlpha = prefs.getFloat("gradientAlpha", 0.30f);
			gs.coloredGlowMode = prefs.getBoolean("coloredGlowMode", true);
			gs.glowColorHex = prefs.getString("glowColorHex", "#FFFFFF");
			gs.glowModifier = prefs.getFloat("glowModifier", 2.00f);
			gs.bordersDisabled = prefs.getBoolean("bordersDisabled", false);
			// With no stored quality, this replaces the value read above with an estimate from the
			// heap limit.
			if (!prefs.contains("graphicsQuality")) {
				int estQuality = 1;
				try {
					// Оценка качества по доступной памяти
					long maxMB = Runtime.getRuntime().maxMemory() / (1024L * 1024L);
					// For example, a heap limit of 384 MB gives 1 (MED), which turns clouds on and
					// the terrain shader off.
					if (maxMB >= 512)      estQuality = 2;  // HIGH
					else if (maxMB >= 256) estQuality = 1;  // MED
					else                   estQuality = 0;  // LOW
				} catch (Exception ignored) {}
				gs.graphicsQuality = estQuality;
				gs.cloudsEnabled = estQuality >= 2 || estQuality >= 1;
				gs.terrainShaderEnabled = false;
			} else {
				// With a stored quality, clouds default to on for MED and above when their own key
				// is missing.
				gs.cloudsEnabled = prefs.getBoolean("cloudsEnabled", gs.graphicsQuality >= 1);
				gs.terrainShaderEnabled = prefs.getBoolean("terrainShaderEnabled", false);
			}

			if (gs.windowMode < 0 || gs.windowMode > 2) {
				gs.windowMode = 2;
			}
			// Any value outside -1..2 becomes 1, including 99.
			if (gs.graphicsQuality < -1 || gs.graphicsQuality > 2) gs.graphicsQuality = 1;

			// Monitors are read first because the check below needs monitorCount; resolutions are
			// read next so resolutionIndex can be checked against the new list.
			gs.refreshMonitors();
			gs.refreshResolutions();

			if (gs.monitorIndex < 0 || gs.monitorIndex >= gs.monitorCount) gs.monitorIndex = 0;
			// Сброс некорректного индекса разрешения
			if (gs.resolutionIndex < 0 || gs.resolutionIndex >= gs.resolutions.size()) {
				gs.resolutionIndex = 0;
			}
			instance = gs;
		}
		return instance;
	}

	/**
	 * Применяет пресет графики (-1..2).
	 */
	public void setGraphicsPreset(int v) {
		// Диапазон: -1=VERY LOW, 0=LOW, 1=MED, 2=HIGH
		v = Math.max(-1, Math.min(2, v));
		graphicsQuality = v;
		switch (v) {
			case -1: // VERY LOW — всё выкл, без градиента
				bordersDisabled = true;
				cloudsEnabled = false;
				terrainShaderEnabled = false;
				gradientAlpha = 0.0f;
				break;
			case 0: // LOW
				bordersDisabled = false;
				cloudsEnabled = false;
				terrainShaderEnabled = false;
				gradientAlpha = 0.15f;
				break;
			case 1: // MED
				bordersDisabled = false;
				cloudsEnabled = true;
				// MED matches the constructor defaults for these four fields.
				terrainShaderEnabled = false;
				gradientAlpha = 0.30f;
				break;
			case 2: // HIGH
				bordersDisabled = false;
				cloudsEnabled = true;
				terrainShaderEnabled = true;
				gradientAlpha = 0.50f;
				break;
		}
	}


	/**
	 * dir is added to the index of the current value; an unknown value counts as index 1 (60), so
	 * 45 with dir 1 becomes 120. Single steps wrap, so 0 with dir 1 becomes 30 and 30 with dir -1
	 * becomes 0.
	 */
	public void cycleTargetFps(int dir) {
		int[] vals = {30, 60, 120, 0};
		// Неизвестное значение считается 60 FPS
		int cur = 1;
		for (int i = 0; i < vals.length; i++) {
			if (vals[i] == targetFps) { cur = i; break; }
		}
		cur += dir;
		if (cur < 0) cur = vals.length - 1;
		if (cur >= vals.length) cur = 0;
		targetFps = vals[cur];
	}


	public String targetFpsLabel() {
		if (targetFps <= 0) return Localizer.get("settings_unlimited");
		return targetFps + " FPS";
	}


	/**
	 * A missing translation, either null or the key itself, falls back to "{0} min", so 7 gives "7
	 * min".
	 */
	public String autosaveLabel() {
		if (autosaveIntervalMinutes <= 0) return Localizer.get("settings_off");
		String lbl = Localizer.get("settings_autosave_min");
		if (lbl == null || lbl.equals("settings_autosave_min")) lbl = "{0} min";
		return lbl.replace("{0}", "" + autosaveIntervalMinutes);
	}


	/**
	 * Null falls back to the same default colour the constructor sets; the two getters below work
	 * the same way.
	 */
	public String getBorderColorHex() {
		return borderColorHex == null ? "#0D0D0D" : borderColorHex;
	}


	public String getGlowColorHex() {
		return glowColorHex == null ? "#FFFFFF" : glowColorHex;
	}


	public String getGradientColorHex() {
		return gradientColorHex == null ? "#000000" : gradientColorHex;
	}


	public int getGraphicsQuality() { return graphicsQuality; }


	public String graphicsQualityLabel() {
		// Защита от неизвестных значений
		switch (graphicsQuality) {
			case 0: return Localizer.get("settings_graphics_low");
			case 1: return Localizer.get("settings_graphics_med");
			case 2: return Localizer.get("settings_graphics_high");
			case -1: return Localizer.get("settings_graphics_very_low");
			case 99: return Localizer.get("settings_graphics_custom");
			// Unknown values show the MED label without changing the field.
			default: return Localizer.get("settings_graphics_med");
		}
	}


	/**
	 * Linear search over the 13 codes; an unknown or null language gives 0 (RU).
	 */
	public int languageIndex() {
		for (int i = 0; i < 13; i++) {
			if (LANGUAGE_CODES[i].equals(language)) return i;
		}
		return 0;
	}

	/** Same as {@link #languageIndex}. */
	public int getLanguageIndex() {
		return languageIndex();
	}


	public String orientationLabel() {
		int code = orientationMode;
		switch (code) {
			case 1:
				// Each case falls back to the English word when Localizer returns null.
				return Localizer.get("settings_orient_portrait") != null ? Localizer.get("settings_orient_portrait") : "Portrait";
			case 2:
				return Localizer.get("settings_orient_auto") != null ? Localizer.get("settings_orient_auto") : "Auto";
			default:
				return Localizer.get("settings_orient_landscape") != null ? Localizer.get("settings_orient_landscape") : "Landscape";
		}
	}


	/**
	 * 1.3 gives "130%", since the product is rounded to the nearest whole percent.
	 */
	public String uiScaleLabel() { return Math.round(uiScale * 100) + "%"; }


	// MULTI-MONITOR SUPPORT
	public void refreshMonitors() {
		// Each call rebuilds the list, so labels always match the current monitors; after it,
		// monitorLabels holds at least one entry.
		monitorLabels.clear();
		try {
			var monitors = ScenarioHost.graphics.getMonitors();
			monitorCount = monitors.length;
			for (int i = 0; i < monitors.length; i++) {
				String name = monitors[i].name;
				// An unnamed monitor gets the localized generic name with its 1-based number, e.g.
				// "2: Monitor 2".
				if (name == null || name.isEmpty()) name = Localizer.get("monitor_name") + " " + (i + 1);
				monitorLabels.add((i + 1) + ": " + name);
			}
		} catch (Exception e) {
			monitorCount = 1;
			monitorLabels.add(Localizer.get("monitor_default"));
		}
		if (monitorLabels.isEmpty()) {
			monitorCount = 1;
			monitorLabels.add(Localizer.get("monitor_default"));
		}
	}


	// Список разрешений: авто (размер дисплея) + стандартные, не превышающие его
	public void refreshResolutions() {
		resolutions.clear();
		resolutionLabels.clear();

		int screenW = 1920, screenH = 1080;
		try {
			var mons = ScenarioHost.graphics.getMonitors();
			// An out-of-range monitorIndex falls back to the first monitor without changing the
			// field.
			var mon = (monitorIndex >= 0 && monitorIndex < mons.length) ? mons[monitorIndex]
				: (mons.length > 0 ? mons[0] : null);
			if (mon != null) {
				var dm = ScenarioHost.graphics.getDisplayMode(mon);
				if (dm != null) { screenW = dm.width; screenH = dm.height; }
			}
		} catch (Exception ignored) {}

		resolutions.add(new int[]{screenW, screenH});
		resolutionLabels.add(Localizer.get("resolution_auto") + " (" + screenW + "×" + screenH + ")");

		Set<String> seen = new LinkedHashSet<>();
		// The auto size is marked as seen so a standard entry of the same size is not listed
		// twice.
		seen.add(screenW + "x" + screenH);
		boolean portrait = screenW < screenH;
		for (int[] r : RESOLUTIONS) {
			// In portrait the pair is reordered short side first, e.g. for a 1080×2340 screen
			// 1920×1080 becomes 1080×1920 and fits, while 1440×2560 is too wide and is skipped.
			int w = portrait ? Math.min(r[0], r[1]) : r[0];
			int h = portrait ? Math.max(r[0], r[1]) : r[1];
			String key = w + "x" + h;
			if (w <= screenW && h <= screenH && !seen.contains(key)) {
				seen.add(key);
				resolutions.add(new int[]{w, h});
				resolutionLabels.add(w + "×" + h);
			}
		}

		// Keeps resolutionIndex valid after the list shrinks, e.g. on a smaller monitor.
		if (resolutionIndex >= resolutions.size()) resolutionIndex = 0;
	}


	// APPLY / DISCARD / RESET / STASH / RESTORE

	/** Восстанавливает параметры из сохранённой копии */
	public void loadFromFields() {
		// Reverse of stashSettings; without a prior stash the fields take Java defaults (0, false,
		// null). playerName, languageSet and legacyFlag are not part of the snapshot.
		musicVolume      = savedMusicVolume;
		soundVolume      = savedSoundVolume;
		showFps          = savedShowFps;
		notifications    = savedNotifications;
		autoSave         = savedAutoSave;
		autosaveIntervalMinutes = savedAutosaveMinutes;
		windowMode       = savedWindowMode;
		resolutionIndex  = savedResolutionIndex;
		orientationMode  = savedOrientationMode;
		monitorIndex     = savedMonitorIndex;
		language         = savedLanguage;
		graphicsQuality  = savedGraphicsQuality;
		uiScale          = savedUiScale;
		fontScale        = savedFontScale;
		hapticEnabled    = savedHapticEnabled;
		vsync            = savedVsync;
		tutorialEnabled  = savedTutorialEnabled;
		tutorialPassed   = savedTutorialPassed;
		borderModifier   = savedBorderModifier;
		sdfModifier      = savedSdfModifier;
		cutoutMode       = savedCutoutMode;
		playerAge        = savedPlayerAge;
		ageSet           = savedAgeSet;
		targetFps        = savedTargetFps;
		coloredGradientMode = savedColoredGradientMode;
		gradientColorHex = savedGradientColorHex;
		borderColorHex = savedBorderColorHex;
		gradientAlpha = savedGradientAlpha;
		coloredGlowMode = savedColoredGlowMode;
		glowColorHex = savedGlowColorHex;
		glowModifier = savedGlowModifier;
		bordersDisabled = savedBordersDisabled;
		cloudsEnabled = savedCloudsEnabled;
		terrainShaderEnabled = savedTerrainShaderEnabled;
	}

	/** Сохраняет все текущие параметры в настройки */
	public void save() {
		// Keys and names mirror the reads in getInstance, e.g. "showFPS", "targetFPS" and
		// "border_modifier"; nothing is stored until flush below.
		var prefs = (AndroidPreferences) ScenarioHost.log.getPreferences("CGS_Settings");
		prefs.putFloat("musicVolume", musicVolume);
		prefs.putFloat("soundVolume", soundVolume);
		prefs.putBoolean("showFPS", showFps);
		prefs.putBoolean("notifications", notifications);
		// Derived from the interval rather than the field, so a reload sees autosave on exactly
		// when the interval is above 0.
		prefs.putBoolean("autoSave", autosaveIntervalMinutes > 0);
		prefs.putInteger("autosaveIntervalMinutes", autosaveIntervalMinutes);
		prefs.putInteger("windowMode", windowMode);
		prefs.putInteger("resolutionIndex", resolutionIndex);
		prefs.putInteger("orientationMode", orientationMode);
		prefs.putInteger("monitorIndex", monitorIndex);
		prefs.putString("language", language);
		prefs.putBoolean("languageSet", languageSet);
		prefs.putInteger("graphicsQuality", graphicsQuality);

		prefs.putFloat("uiScale", uiScale);
		prefs.putFloat("fontScale", fontScale);
		prefs.putBoolean("hapticEnabled", hapticEnabled);
		prefs.putBoolean("vsync", vsync);
		prefs.putBoolean("tutorialEnabled", tutorialEnabled);
		prefs.putBoolean("tutorialPassed", tutorialPassed);
		prefs.putFloat("border_modifier", borderModifier);
		prefs.putFloat("sdf_modifier", sdfModifier);
		prefs.putString("playerName", playerName != null ? playerName : "Player");
		prefs.putInteger("playerAge", playerAge);
		prefs.putBoolean("ageSet", ageSet);
		prefs.putBoolean("cutoutMode", cutoutMode);
		prefs.putInteger("targetFPS", targetFps);
		prefs.putBoolean("1939", legacyFlag);
		prefs.putBoolean("coloredGradientMode", coloredGradientMode);
		prefs.putString("gradientColorHex", gradientColorHex);
		prefs.putString("borderColorHex", borderColorHex);
		prefs.putFloat("gradientAlpha", gradientAlpha);
		prefs.putBoolean("coloredGlowMode", coloredGlowMode);
		prefs.putString("glowColorHex", glowColorHex);
		prefs.putFloat("glowModifier", glowModifier);
		prefs.putBoolean("bordersDisabled", bordersDisabled);
		prefs.putBoolean("cloudsEnabled", cloudsEnabled);
		prefs.putBoolean("terrainShaderEnabled", terrainShaderEnabled);
		prefs.flush();
	}

	public void setLanguageIndex(int idx) {
		// Indexes outside 0..12 are ignored and the language stays as it was.
		if (idx >= 0 && idx < 13) {
			language = LANGUAGE_CODES[idx];
		}
	}


	public void setPlayerName(String name) {
		// Trims the name, and a null or blank name becomes "Player"; the save call then persists
		// every current field, not only the name.
		playerName = (name != null && !name.trim().isEmpty()) ? name.trim() : "Player";
		save();
	}


	public void setSoundVolume(float value) {
		soundVolume = Math.max(0f, Math.min(1f, value));
	}

	public void adjustAutosave(int dir) {
		// Steps by one minute; dir 0 counts as -1. At 0 a step down stays 0 and at 60 a step up
		// stays 60.
		int newVal = autosaveIntervalMinutes + (dir > 0 ? 1 : -1);
		if (newVal < 0) newVal = 0;
		if (newVal > 60) newVal = 60;
		autosaveIntervalMinutes = newVal;
		autoSave = autosaveIntervalMinutes > 0;
	}

	public void adjustUiScale(int dir) {
		// Rounds to one decimal so float drift does not add up: 1.2 plus 0.1 is 1.3000001, which
		// rounds to 13/10 = 1.3, then the result is clamped to 0.5..2.5.
		float newVal = uiScale + dir * 0.1f;
		newVal = Math.max(0.5f, Math.min(2.5f, Math.round(newVal * 10) / 10f));
		uiScale = newVal;
	}

	/**
	 * Copies the live values into the saved* fields so loadFromFields can restore them later.
	 */
	public void stashSettings() {
		savedMusicVolume     = musicVolume;
		savedSoundVolume     = soundVolume;
		savedShowFps         = showFps;
		savedNotifications   = notifications;
		savedAutoSave        = autoSave;
		savedAutosaveMinutes = autosaveIntervalMinutes;
		savedWindowMode      = windowMode;
		savedResolutionIndex = resolutionIndex;
		savedOrientationMode = orientationMode;
		savedMonitorIndex    = monitorIndex;
		savedLanguage        = language;
		savedGraphicsQuality = graphicsQuality;
		savedUiScale         = uiScale;
		savedFontScale       = fontScale;
		savedHapticEnabled   = hapticEnabled;
		savedVsync           = vsync;
		savedTutorialEnabled = tutorialEnabled;
		savedTutorialPassed  = tutorialPassed;
		savedBorderModifier  = borderModifier;
		savedSdfModifier     = sdfModifier;
		savedCutoutMode      = cutoutMode;
		savedPlayerAge       = playerAge;
		savedAgeSet          = ageSet;
		savedTargetFps       = targetFps;
		savedColoredGradientMode = coloredGradientMode;
		savedGradientColorHex = gradientColorHex;
		savedBorderColorHex = borderColorHex;
		savedGradientAlpha = gradientAlpha;
		savedColoredGlowMode = coloredGlowMode;
		savedGlowColorHex = glowColorHex;
		savedGlowModifier = glowModifier;
		savedBordersDisabled = bordersDisabled;
		savedCloudsEnabled = cloudsEnabled;
		savedTerrainShaderEnabled = terrainShaderEnabled;
	}

	/** Same as {@link #stashSettings}. */
	public void saveSnapshot() {
		stashSettings();
	}
}
