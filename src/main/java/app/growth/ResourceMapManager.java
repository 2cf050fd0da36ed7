/*
 * Reads resource definitions from a JSON file with a RESOURCES array, keeping each resource with
 * positive richness both in a list and in a map keyed by its 24-bit colour.
 */
package app.growth;

import app.core.ScenarioHost;

import com.badlogic.gdx.files.FileHandle;

import com.badlogic.gdx.graphics.Pixmap;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.util.ArrayList;
import java.util.HashMap;

public final class ResourceMapManager {
	public Pixmap image;
	public int width;
	public int height;
	/**
	 * Neither collection is created here, so both must be assigned before load adds to them.
	 */
	public ArrayList resources;
	public HashMap resourcesByColor;
	public boolean loaded;

	public static final class ResourceEntry {
		public final String name;
		public final int color;
		public final float richness;

		public ResourceEntry(String name, int color, float richness) {
			this.name = name;
			this.color = color;
			this.richness = richness;
		}
	}

	/**
	 * Throws if RESOURCES is missing or not an array. A colour that is not valid hex throws
	 * NumberFormatException partway through the loop, leaving the entries read so far in place.
	 */
	public final void load(FileHandle fileHandle) {
		JsonReader jsonReader = new JsonReader();
		JsonValue json = jsonReader.parse(fileHandle);
		JsonValue resourceArray = json.get("RESOURCES");
		if (resourceArray == null || !resourceArray.isArray()) throw new RuntimeException("resources.json has no RESOURCES array");
		for (JsonValue child = resourceArray.child; child != null; child = child.next) {
			// The name comes from TAG, else NAME, else "unknown".
			String tag = child.getString("TAG", child.getString("NAME", "unknown"));
			String group = child.getString("GROUP", "");
			String colorHex = child.getString("COLOR", "#000000");
			float richness = child.getFloat("RICHNESS", 0);
			// An entry with no RICHNESS defaults to 0 and is dropped, along with any negative one.
			if (richness <= 0) continue;

			int color;
			color = Integer.parseInt(colorHex.startsWith("#") ? colorHex.substring(1) : colorHex, 16);
			ResourceEntry entry = new ResourceEntry(tag, color, richness);
			this.resources.add(entry);
			// Two resources with the same colour both stay in the list, but the map keeps only the
			// later one.
			this.resourcesByColor.put(color, entry);
			ScenarioHost.log.log("ResourceMapManager", "  " + tag + " color=" + colorHex + " richness=" + richness + " group=" + group);
		}
	}
}
