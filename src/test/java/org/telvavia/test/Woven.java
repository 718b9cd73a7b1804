package org.telvavia.test;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.spongepowered.asm.mixin.injection.throwables.InvalidInjectionException;
import org.telvavia.example.Main;

/** Boots Mixin once per test JVM, as the example does, and calls woven targets by name. */
public final class Woven {
    private static final ClassLoader LOADER = Main.boot(
            new String[] {"org.telvavia.example.target", "org.telvavia.test.target"},
            "telvavia.example.mixins.json", "telvavia.test.mixins.json", "telvavia.broken.mixins.json");

    private Woven() {
    }

    public static Class<?> load(String className) throws ClassNotFoundException {
        return LOADER.loadClass(className);
    }

    /** Calls the named method on a new instance, or statically, and rethrows what it throws. */
    public static Object call(String className, String methodName, Object... args) throws Throwable {
        Class<?> type = load(className);
        for (Method method : type.getMethods()) {
            if (method.getName().equals(methodName)) {
                Object receiver = Modifier.isStatic(method.getModifiers()) ? null : type.getConstructor().newInstance();
                try {
                    return method.invoke(receiver, args);
                } catch (InvocationTargetException exception) {
                    throw exception.getCause();
                }
            }
        }
        throw new NoSuchMethodException(methodName);
    }

    /** Loads a target whose mixin is broken and returns the InvalidInjectionException behind the failure. */
    public static InvalidInjectionException rejection(String className) {
        try {
            load(className);
        } catch (Throwable failure) {
            for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
                if (cause instanceof InvalidInjectionException) {
                    return (InvalidInjectionException) cause;
                }
            }
            throw new AssertionError("no InvalidInjectionException behind the failure", failure);
        }
        throw new AssertionError(className + " loaded although its mixin is broken");
    }
}
