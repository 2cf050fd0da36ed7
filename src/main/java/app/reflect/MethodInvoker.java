/*
 * Calls a reflective Method on a scene2d Actor and turns each reflection failure into the checked
 * ReflectionException, which callers must handle.
 */
package app.reflect;

import com.badlogic.gdx.scenes.scene2d.Actor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class MethodInvoker {
    public final Method method;

    public MethodInvoker(Method method) {
        this.method = method;
    }

    public Object invoke(Actor target, Object... args) throws ReflectionException {
        try {
            return method.invoke(target, args);
        } catch (IllegalArgumentException e) {
            throw new ReflectionException("Illegal argument(s) supplied to method: " + method.getName(), e);
        } catch (IllegalAccessException e) {
            throw new ReflectionException("Illegal access to method: " + method.getName(), e);
        } catch (InvocationTargetException e) {
            // InvocationTargetException wraps what the method itself threw, so that exception sits
            // one level deeper, as the cause of this cause.
            throw new ReflectionException("Exception occurred in method: " + method.getName(), e);
        }
    }
}
