/*
 * Static forwarders to Map.getOrDefault, LocaleList.get, Map.merge and Spliterators.spliterator,
 * all taking raw types.
 */
package app.ui;

import app.war.Adder;

import android.os.LocaleList;

import com.google.android.gms.internal.play_billing.ImmutableCollection;

import java.util.Locale;
import java.util.Map;
import java.util.Spliterator;
import java.util.Spliterators;

/** Static wrappers around newer Java and Android API calls. */
public final class CompatUtils{

	public static Object lookup(Map map, Integer key) {
        return map.getOrDefault(key, null);
    }
    public static Locale getPrimaryLocale(LocaleList list){
    	return list.get(0);
    }
	/**
	 * Map.merge stores freq for an absent key; for a present key it stores the adder's result from
	 * the old and new values.
	 */
	public static void mergeEntry(Map map, String key, Float freq, Adder adder) {
        map.merge(key, freq, adder);
    }

    public static Spliterator spliteratorOf(ImmutableCollection source) {
        return Spliterators.spliterator(source, 1296);
    }
}
