/*
 * Creates a fresh value for Map.computeIfAbsent and ignores the key: mode 0 gives a float[2] used
 * as a {sum, count} accumulator, and any other mode gives an empty HashMap.
 */
package app.growth;

import java.util.HashMap;
import java.util.function.Function;

public final class ValueFactory implements Function {
	public final int switching_field;

	public ValueFactory(int i) {
		this.switching_field = i;
	}

	@Override
	public final Object apply(Object objectId) {
		switch (this.switching_field) {
			case 0:
				return new float[2];
			default:
				return new HashMap<>();
		}
	}
}
