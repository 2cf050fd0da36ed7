/*
 * Orders session entries newest first by the creationTimeMs of each list's first save; an entry
 * with an empty list throws, since get(0) has no element.
 */
package app.ui;

import game.country.SaveState;

import java.util.Comparator;
import java.util.List;

public final class SessionComparator implements Comparator<java.util.Map.Entry<String, List<SaveState>>> {
	@Override public final int compare(java.util.Map.Entry<String, List<SaveState>> a, java.util.Map.Entry<String, List<SaveState>> b) {
		long timeA = a.getValue().get(0).creationTimeMs;
		long timeB = b.getValue().get(0).creationTimeMs;
		return Long.compare(timeB, timeA); // descending
	}
}
