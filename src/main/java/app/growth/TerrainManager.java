/*
 * Loads terrain types from a JSON TERRAIN array and classifies each pixel of a terrain image as
 * one of them, keeping a per-cell type index and a per-cell speed multiplier for lookups by map
 * coordinate. load must run before buildGrid, which also needs width and height set to the image
 * size. The lookup methods return neutral values (multiplier 1, TerrainType.DEFAULT) until loaded
 * is true, and for coordinates outside the grid.
 */
package app.growth;

import app.core.ScenarioHost;

import com.badlogic.gdx.files.FileHandle;

import com.badlogic.gdx.graphics.Pixmap;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.util.HashMap;

public final class TerrainManager {
	public TerrainType[] terrainTypes;
	/**
	 * Indexed [y][x]; each value is an index into terrainTypes, or -1 for a pixel that no terrain
	 * colour is close to.
	 */
	public byte[][] terrainIndex;
	/**
	 * A per-cell copy of the matched type's captureSpeed, or 1 for unmatched cells.
	 */
	public float[][] speedMultipliers;
	public int width;
	public int height;
	public HashMap colorToIndex;
	public boolean loaded;

	/**
	 * Matches each pixel exactly through colorToIndex first, then to the nearest terrain colour
	 * within range, and counts the pixels that match nothing.
	 */
	public final void buildGrid(Pixmap pixmap) {
		this.terrainIndex = new byte[this.height][this.width];
		int terrainCount = this.terrainTypes.length;
		int[] terrainColors = new int[terrainCount];
		for (int i = 0; i < this.terrainTypes.length; i++) {
			terrainColors[i] = this.terrainTypes[i].color;
		}
		int unmatchedCount = 0;
		for (int y = 0; y < this.height; y++) {
			for (int x = 0; x < this.width; x++) {
				int pixel = pixmap.getPixel(x, y);
				// Pixmap pixels are RGBA8888, so the top three bytes give red, green and blue.
				int r = pixel >>> 24 & 255;
				int g = pixel >>> 16 & 255;
				int b = pixel >>> 8 & 255;
				int colorKey = r << 16 | g << 8 | b;
				Integer exactIndex = (Integer) this.colorToIndex.get(colorKey);
				if (exactIndex != null) {
					// Only indices up to 127 survive the byte cast; larger ones turn negative and
					// are later read as unmatched.
					this.terrainIndex[y][x] = (byte) exactIndex.intValue();
				} else {
					// Fall back to the nearest terrain color
					int bestIndex = -1;
					int bestDist = Integer.MAX_VALUE;
					for (int i = 0; i < terrainCount; i++) {
						int c = terrainColors[i];
						int dr = r - (c >> 16 & 255);
						int dg = g - (c >> 8 & 255);
						int db = b - (c & 255);
						int dist = dr * dr + dg * dg + db * db;
						// Strict less-than keeps the earliest type on a tie.
						if (dist < bestDist) {
							bestDist = dist;
							bestIndex = i;
						}
					}

					// Squared distance must be under 2700: a colour 29 off in each channel (3 ×
					// 841 = 2523) matches, but one 30 off (2700) does not.
					if (bestIndex >= 0 && bestDist < 2700) this.terrainIndex[y][x] = (byte) bestIndex;
					else {
						this.terrainIndex[y][x] = -1;
						++unmatchedCount;
					}
				}
			}
		}
		if (unmatchedCount > 0) {
			StringBuilder sb = new StringBuilder("Unmapped terrain pixels: ");
			sb.append(unmatchedCount);
			sb.append(" / ");
			sb.append(width * height);
			ScenarioHost.log.log("TerrainManager", sb.toString());
		}

		this.speedMultipliers = new float[this.height][this.width];
		for (int y = 0; y < this.height; y++) {
			for (int x = 0; x < this.width; x++) {
				byte ti = this.terrainIndex[y][x];
				// The bounds check also catches -1 and any wrapped negative index.
				if (ti >= 0 && ti < this.terrainTypes.length) this.speedMultipliers[y][x] = this.terrainTypes[ti].captureSpeed;
				else this.speedMultipliers[y][x] = 1;
			}
		}
	}

	/**
	 * Returns the precomputed speed multiplier, or 1 outside the grid or before loading.
	 */
	public final float getMovementMultiplier(int x, int y) {
		if (!this.loaded || x < 0 || y < 0 || x >= this.width || y >= this.height) return 1;
		return this.speedMultipliers[y][x];
	}

	public final TerrainType getTerrainAt(int x, int y) {
		if (!this.loaded || x < 0 || y < 0 || x >= this.width || y >= this.height) return TerrainType.DEFAULT;
		byte index = this.terrainIndex[y][x];
		if (index >= 0 && index < this.terrainTypes.length) return this.terrainTypes[index];
		return TerrainType.DEFAULT;
	}

	/**
	 * Throws if TERRAIN is missing or not an array. Missing fields take the same defaults as
	 * TerrainType.DEFAULT, and a repeated colour maps to its last index in colorToIndex.
	 */
	public final void load(FileHandle fileHandle) {
		JsonReader jsonReader = new JsonReader();
		JsonValue json = jsonReader.parse(fileHandle);
		JsonValue terrainArray = json.get("TERRAIN");
		if (terrainArray == null || !terrainArray.isArray()) throw new RuntimeException("terrain.json has no TERRAIN array");
		// Sized from the array's count; i tracks the slot as the children are walked in order.
		this.terrainTypes = new TerrainType[terrainArray.size];
		this.colorToIndex = new HashMap();
		int i = 0;
		for (JsonValue child = terrainArray.child; child != null; child = child.next) {
			String name = child.getString("NAME", "unknown");
			String colorHex = child.getString("COLOR", "#000000");
			float captureSpeed = child.getFloat("CAPTURE_SPEED_MULTIPLIER", 1);
			int attackBonus = child.getInt("ATTACK_BONUS", 10);
			int defenseBonus = child.getInt("DEFENSE_BONUS", 10);
			float movementSpeed = child.getFloat("MOVEMENT_SPEED_MULTIPLIER", 1);
			boolean isWater = child.getBoolean("IS_WATER", false);
			boolean transparent = child.getBoolean("TRANSPARENT", false);
			int colorKey = Integer.parseInt(colorHex.startsWith("#") ? colorHex.substring(1) : colorHex, 16);
			TerrainType type = new TerrainType(name, colorKey, captureSpeed, attackBonus, defenseBonus, movementSpeed, isWater, transparent);
			this.terrainTypes[i] = type;
			this.colorToIndex.put(colorKey, i);
			ScenarioHost.log.log("TerrainManager", "  [" + i + "] " + name + " color=" + colorHex + " capture=" + captureSpeed + " atk=" + attackBonus + " def=" + defenseBonus);
			++i;
		}
	}

}
