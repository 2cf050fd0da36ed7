/*
 * Wraps a reflective Field so callers can read and write it without handling checked exceptions.
 * Each failure becomes a ReflectionException carrying the field or class name and the original
 * cause, which sneakyThrow then throws unchecked.
 */
package app.reflect;

import java.lang.reflect.Field;

public final class FieldAccessor {
    public final Field field;

    public FieldAccessor(Field field) {
        this.field = field;
    }

    public Object get(Object instance) {
        try {
            return field.get(instance);
        } catch (IllegalArgumentException e) {
            // sneakyThrow never returns; its RuntimeException return type only lets the throw
            // statement compile, and T is inferred as an unchecked type here, so get and set need
            // no throws clause.
            throw sneakyThrow(new ReflectionException("Object is not an instance of " + field.getDeclaringClass(), e));
        } catch (IllegalAccessException e) {
            throw sneakyThrow(new ReflectionException("Illegal access to field: " + field.getName(), e));
        }
    }

    public void set(Object instance, Object value) {
        try {
            field.set(instance, value);
        } catch (IllegalArgumentException e) {
            throw sneakyThrow(new ReflectionException("Argument not valid for field: " + field.getName(), e));
        } catch (IllegalAccessException e) {
            throw sneakyThrow(new ReflectionException("Illegal access to field: " + field.getName(), e));
        }
    }

    // Rethrows the checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
