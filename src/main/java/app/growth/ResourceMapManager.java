package app.growth;

import app.core.ScenarioHost;

import C.a_2;

import D.m_2;

import J.w_2;
import J.x_2;

import java.util.ArrayList;
import java.util.HashMap;

public final class ResourceMapManager {
	public m_2 pixmap;
	public int mapWidth;
	public int mapHeight;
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
	 * resources and resourcesByColor must already exist, since entries are added to them. A
	 * malformed COLOR throws and stops the load, keeping the entries added so far.
	 */
	public final void load(a_2 fileHandle) {
		w_2 jsonReader = new w_2();
		x_2 json = jsonReader.b(fileHandle);
		x_2 resourceArray = json.q("RESOURCES");
		if (resourceArray == null || !resourceArray.w()) throw new RuntimeException("resources.json has no RESOURCES array");
		for (x_2 child = resourceArray.f; child != null; child = child.i) {
			String tag = child.u("TAG", child.u("NAME", "unknown"));
			String group = child.u("GROUP", "");
			String colorHex = child.u("COLOR", "#000000");
			float richness = child.s("RICHNESS", 0);
			// Entries with a missing or non-positive RICHNESS are dropped entirely.
			if (richness <= 0) continue;

			int color;
			color = Integer.parseInt(colorHex.startsWith("#") ? colorHex.substring(1) : colorHex, 16);
			ResourceEntry entry = new ResourceEntry(tag, color, richness);
			this.resources.add(entry);
			// A repeated color replaces the earlier map entry, though both entries stay in the
			// list.
			this.resourcesByColor.put(color, entry);
			ScenarioHost.log.m("ResourceMapManager", "  " + tag + " color=" + colorHex + " richness=" + richness + " group=" + group);
		}
	}
}
