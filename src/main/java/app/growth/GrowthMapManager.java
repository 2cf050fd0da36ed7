/*
 * Loads a growth map from a scenario image plus a text file that assigns growth percentages to
 * colours, turns each pixel into a modifier between 0 and 1, and later averages those modifiers
 * over the cells each country owns on a grid. load must succeed before computeGrowthModifiers
 * returns anything: it fills colorCache through parseSettings, then fills the per-pixel
 * growthModifiers array, and only then sets loaded. buildTexture turns the same pixmap into a
 * display texture on demand. dispose frees both and sets disposed, which an asynchronous
 * recalculation checks before applying its results.
 */
package app.growth;

import com.badlogic.gdx.files.FileHandle;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

import app.core.ScenarioHost;
import app.war.CountryTemplate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class GrowthMapManager {
	public Pixmap pixmap;
	public Texture texture;
	/**
	 * Row-major with width * height entries, so cell (x, y) sits at y * width + x; a cell holds
	 * 1.0 where no configured colour is close enough.
	 */
	public float[] growthModifiers;
	public int width;
	public int height;
	/**
	 * Maps a 24-bit RGB int (0xRRGGBB) to its normalized Float modifier; parseSettings fills it
	 * and load reads it.
	 */
	public final HashMap colorCache = new HashMap();
	public boolean loaded = false;
	/**
	 * Volatile so changes made by GrowthRecalcTask and dispose are seen across threads.
	 */
	public volatile boolean recalculating = false;
	public volatile boolean disposed = false;

	/**
	 * values maps grid ids to CountryTemplate, grid holds one id per cell with -1 for none, and
	 * dirty, when not null, limits the work to countries whose template key it contains. Returns a
	 * map from template key to average modifier clamped to [0.1, 1]. Countries with no cells are
	 * absent, and the result is empty if nothing is loaded.
	 */
	public final HashMap computeGrowthModifiers(HashMap values, int[][] grid, HashSet dirty) {
		HashMap modifiers = new HashMap<>();
		if (!this.loaded || this.growthModifiers == null) return modifiers;
		int mapHeight = grid.length;
		int mapWidth = grid[0].length;
		// Only the overlap of the image and the grid is scanned, while the row stride below stays
		// the image width, matching how growthModifiers was filled.
		int width = Math.min(this.width, mapWidth);
		int height = Math.min(this.height, mapHeight);
		HashMap countryIds = new HashMap<>();
		Set dirtyIds = null;
		if (dirty != null) dirtyIds = new HashSet();
		// Grid ids are looked up as boxed ints, so the keys of values must be Integers to be
		// found.
		for (Map.Entry entry : (Set<Map.Entry>) values.entrySet()) {
			String key = ((CountryTemplate) entry.getValue()).key;
			countryIds.put(entry.getKey(), key);
			if (dirty != null && dirty.contains(key)) dirtyIds.add(entry.getKey());
		}
		// A dirty set that names no known country means there is nothing to recompute.
		if (dirtyIds != null && dirtyIds.isEmpty()) return modifiers;
		HashMap growthTotals = new HashMap<>();
		for (int row = 0; row < height; row++) {
			int indexOffset = row * this.width;
			for (int col = 0; col < width; col++) {
				int countryId = grid[row][col];
				if (countryId != -1 && (dirtyIds == null || dirtyIds.contains(countryId))) {
					String countryKey = (String) countryIds.get(countryId);
					if (countryKey != null) {
						float growth = this.growthModifiers[indexOffset + col];
						// Each key gets its own float[2] of {sum, count} from ValueFactory mode 0.
						float[] data = (float[]) growthTotals.computeIfAbsent(countryKey, new ValueFactory(0));
						data[0] += growth;
						data[1] += 1;
					}
				}
			}
		}

		for (Map.Entry entry : (Set<Map.Entry>) growthTotals.entrySet()) {
			float[] data = (float[]) entry.getValue();
			float count = data[0];
			int total = (int) data[1];
			// Example: cells 0.2, 0.4 and 0.0 give 0.6 / 3 = 0.2, while cells 0.0 and 0.1 average
			// 0.05 and are raised to the 0.1 floor.
			float average = total > 0 ? count / total : 1;
			float clamped = Math.min(1, Math.max(0.1f, average));
			modifiers.put(entry.getKey(), clamped);
		}

		for (Map.Entry entry : (Set<Map.Entry>) modifiers.entrySet()) {
			float percent = ((Float) entry.getValue()).floatValue() * 100;
			ScenarioHost.log.log("GrowthMapManager", entry.getKey() + " growth modifier: " + String.format("%.1f%%", percent));
		}

		return modifiers;
	}

	public final void dispose() {
		// Set first so that a recalculation running now sees it and skips applying its results.
		this.disposed = true;
		if (this.pixmap != null) {
			this.pixmap.dispose();
			this.pixmap = null;
		}
		if (this.texture != null) {
			this.texture.dispose();
			this.texture = null;
		}
		this.growthModifiers = null;
		this.colorCache.clear();
		this.loaded = false;
	}

	/**
	 * Builds the texture once, lazily, and returns the cached one afterwards, or null if no pixmap
	 * was loaded. Creating a Texture needs the GL context, so call this on the render thread.
	 */
	public final Texture buildTexture() {
		if (this.texture == null && this.pixmap != null) {
			int w = this.pixmap.getWidth();
			int h = this.pixmap.getHeight();
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					int pixel = this.pixmap.getPixel(x, y);
					int alpha = pixel >>> 24 & 255;
					int r = pixel >>> 16 & 255;
					int g = pixel >>> 8 & 255;
					// Pixels whose top three bytes are all at most 5 are overwritten with 0. This
					// edits the pixmap in place after load has already read its values.
					if (alpha <= 5 && r <= 5 && g <= 5) {
						this.pixmap.drawPixel(x, y, 0);
					}
				}
			}
			this.texture = new Texture(this.pixmap);
			this.texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		}

		return this.texture;
	}

	/**
	 * Returns false, logging why, when either file is missing, the settings fail to parse or the
	 * image fails to load. loaded is set only after every pixel has a modifier.
	 */
	public final boolean load(String imagePath, String dataPath) {
		FileHandle imageHandle = ScenarioHost.findScenario(imagePath);
		FileHandle dataHandle = ScenarioHost.findScenario(dataPath);
		if (imageHandle.exists() && dataHandle.exists()) {
			try {
				// Settings are parsed first because the per-pixel pass below looks each colour up
				// in colorCache.
				this.parseSettings(dataHandle);
			} catch (Exception e) {
				StringBuilder sb2 = new StringBuilder("Failed to parse growth data: ");
				sb2.append(e.getMessage());
				ScenarioHost.log.error("GrowthMapManager", sb2.toString());
				return false;
			}
			try {
				this.pixmap = new Pixmap(imageHandle);
				this.width = this.pixmap.getWidth();
				this.height = this.pixmap.getHeight();
			} catch (Exception e) {
				StringBuilder sb2 = new StringBuilder("Failed to load growth PNG: ");
				sb2.append(e.getMessage());
				ScenarioHost.log.error("GrowthMapManager", sb2.toString());
				return false;
			}
			long timeStart = System.currentTimeMillis();
			this.growthModifiers = new float[this.width * this.height];
			for (int y = 0; y < this.height; y++) {
				for (int x = 0; x < this.width; x++) {
					int pixel = this.pixmap.getPixel(x, y);
					// getPixel returns RGBA8888, so the top three bytes are red, green and blue,
					// and alpha is ignored.
					int r = pixel >>> 24 & 255;
					int g = pixel >>> 16 & 255;
					int b = pixel >>> 8 & 255;
					int colorKey = r << 16 | g << 8 | b;
					Float growthValue = (Float) this.colorCache.get(colorKey);
					if (growthValue == null) {
						// Fall back to the nearest known color
						Float nearestValue = null;
						int nearestDist = Integer.MAX_VALUE;
						// Each pixel with no exact match scans the whole cache; an empty cache
						// leaves nearestValue null.
						for (Map.Entry entry : (Set<Map.Entry>) this.colorCache.entrySet()) {
							int cacheColor = (Integer) entry.getKey();
							int cacheR = cacheColor >> 16 & 255;
							int cacheG = cacheColor >> 8 & 255;
							int cacheB = cacheColor & 255;
							int distance = (r - cacheR) * (r - cacheR) + (g - cacheG) * (g - cacheG) + (b - cacheB) * (b - cacheB);
							if (distance < nearestDist) {
								nearestDist = distance;
								nearestValue = (Float) entry.getValue();
							}
						}
						// Squared distance must stay under 675. A colour 14 off in each channel (3
						// × 196 = 588) takes the nearest value, while one 15 off in each (675)
						// gets none and falls back to 1.0.
						growthValue = nearestDist < 675 ? nearestValue : null;
					}
					this.growthModifiers[y * this.width + x] = growthValue != null ? growthValue.floatValue() : 1.0F;
				}
			}
			long buildTime = System.currentTimeMillis() - timeStart;
			this.loaded = true;
			ScenarioHost.log.log("GrowthMapManager", "Loaded " + this.colorCache.size() + " growth color entries, map " + this.width + "x" + this.height + ", cache built in " + buildTime + "ms");
			return true;
		} else {
			ScenarioHost.log.log("GrowthMapManager", "Growth files not found: " + imagePath + " / " + dataPath);
			return false;
		}
	}

	/**
	 * Reads lines of the form 'hex colour = percent', with an optional leading #. Blank lines,
	 * lines starting with // and lines without = are skipped, and a later line for the same colour
	 * replaces the earlier one.
	 */
	public final void parseSettings(FileHandle fileHandle) {
		String content = fileHandle.readString("UTF-8");
		// Carriage returns and a byte-order mark are removed so that CRLF files and BOM-prefixed
		// files parse the same.
		content = content.replace("\r", "").replace("\ufeff", "");
		String[] lines = content.split("\n");
		for (String line : lines) {
			String trimmed = line.trim();
			if (!trimmed.isEmpty() && !trimmed.startsWith("//")) {
				int eq = trimmed.indexOf('=');
				if (eq >= 0) {
					String hexPart = trimmed.substring(0, eq).trim();
					String valuePart = trimmed.substring(eq + 1).trim();
					try {
						if (hexPart.startsWith("#")) hexPart = hexPart.substring(1);
						int colorKey = Integer.parseInt(hexPart, 16);
						float growthPercent = Float.parseFloat(valuePart);
						// The percent is doubled, divided by 100 and clamped to [0, 1]: 25 becomes
						// 50% and then 0.5, and 60 becomes 120% and then 1.0.
						float percent = growthPercent * 2.0f;
						float normalizedModifier = Math.min(1.0f, Math.max(0.0f, percent / 100.0f));
						this.colorCache.put(colorKey, normalizedModifier);
						ScenarioHost.log.log("GrowthMapManager", "  #" + hexPart + " = " + growthPercent + " → ×2 = " + percent + "% → " + String.format("%.2f", normalizedModifier));
					} catch (NumberFormatException e) {
						ScenarioHost.log.error("GrowthMapManager", "Bad growth data line: " + trimmed);
					}
				}
			}
		}
	}
}
