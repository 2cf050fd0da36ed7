/*
 * Value object pairing a field name with a map of properties keyed by class; of builds one with an
 * empty map. Equality compares both name and properties, and hashCode combines the same two parts
 * as 31 × name hash + properties hash, so equal descriptors hash alike.
 */
package app.encoding;

import java.util.Collections;
import java.util.Map;

public final class FieldDescriptor {

  public final String name;

  public final Map<Class<?>, Object> properties;

  /**
   * The given map is stored by reference with no copy, so later changes to the caller's map show
   * through properties and change equals and hashCode.
   */
  public FieldDescriptor(String name, Map<Class<?>, Object> properties) {
    this.name = name;
    this.properties = properties;
  }

  public static FieldDescriptor of(String name) {
    Map<Class<?>, Object> properties = Collections.emptyMap();
    return new FieldDescriptor(name, properties);
  }

  @Override
  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof FieldDescriptor)) {
      return false;
    }
    FieldDescriptor that = (FieldDescriptor) other;
    return this.name.equals(that.name) && this.properties.equals(that.properties);
  }

  @Override
  public final int hashCode() {
    int result = name.hashCode();
    result = 31 * result + properties.hashCode();
    return result;
  }

  @Override
  public final String toString() {
    // Only the property values are printed, not their class keys.
    return "FieldDescriptor{"
        + "name="
        + name
        + ", properties="
        + properties.values()
        + "}";
  }
}
