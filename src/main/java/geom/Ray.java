/*
 * Serializable ray made of an origin point and a unit direction; the two-vector constructor copies
 * both inputs, so later changes to them do not affect the ray, and it normalizes the direction.
 */
package geom;

import com.badlogic.gdx.math.Vector3;

import java.io.Serializable;

public final class Ray implements Serializable {
  public final Vector3 origin = new Vector3();
  public final Vector3 direction = new Vector3();

  public Ray() {
  }

  @Override
  public final boolean equals(Object object) {
    if (object == this) {
      return true;
    }
    // Requires the exact class, then compares both vectors component-wise with Vector3.equals.
    if (object == null || object.getClass() != Ray.class) {
      return false;
    }
    Ray ray = (Ray) object;
    return this.direction.equals(ray.direction) && this.origin.equals(ray.origin);
  }

  @Override
  public final int hashCode() {
    int n = 1;
    n = 73 * n + this.direction.hashCode();
    n = 73 * n + this.origin.hashCode();
    return n;
  }

  @Override
  public final String toString() {
    return "ray [" + this.origin + ":" + this.direction + "]";
  }

  public Ray(Vector3 pw, Vector3 pw2) {
    this.origin.set(pw);
    this.direction.set(pw2);
    this.direction.nor();
  }

  static {
    new Vector3();
  }
}
