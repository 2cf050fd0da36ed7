package app.war;

/* Sums two boxed numbers: type 0 adds Integers, any other type adds Floats. */
public final class Adder implements java.util.function.BiFunction {
  public final int type;

  public Adder(int type) {
    this.type = type;
  }

  /**
   * Both arguments must be boxed as type selects: Integer for 0, Float otherwise. Any other box
   * throws ClassCastException.
   */
  @Override
  public final Object apply(Object first, Object second) {
    switch(this.type) {
    case 0:
      return Integer.valueOf(((Integer)first).intValue() + ((Integer)second).intValue());
    default:
      return Float.valueOf(((Float)first).floatValue() + ((Float)second).floatValue());
    }
  }
}
