/*
 * Empty generic interface with one parameter type and a result type.
 */
package app.function;

public interface UnaryFunction<P1, R> {
}
