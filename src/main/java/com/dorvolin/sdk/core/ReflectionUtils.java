/*
 * Reflection helpers that resolve classes by name to create objects, call methods or read public
 * fields. The Safe variants and both field readers catch any Throwable, log it through
 * CoreUtils.logDebug and fall back to a caller-supplied default or null, while callStaticMethod
 * and callMethod let every reflection exception reach the caller. Callers pick the throwing form
 * when they need to know why a call failed.
 */
package com.dorvolin.sdk.core;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class ReflectionUtils {

    private static final String TAG = "ReflectionUtils";

    /**
     * Looks up the public constructor whose single parameter is exactly type and calls it with
     * constructArg; any failure yields null.
     */
    public static Object instantiate(String className, Class type, Object constructArg)
    {
        Object obj = null;
        try {
            Class<?> clazz = Class.forName(className);
            Constructor<?> cons = clazz.getConstructor(type);
            obj = cons.newInstance(constructArg);
        } catch (Throwable t) {
            CoreUtils.logDebug(TAG, "Failed to instanciate: "+className+ "(" + type + ")");
        }
        return obj;
    }

    public static Object callStaticMethodSafe(String className, String methodName, Object def, Class<?> argType, Object argVal)
    {
        Object result = def;
        try {
            // def is returned only on failure, so a method that returns null gives null, not def.
            result = callStaticMethod(className, methodName, argType, argVal);
        } catch (Throwable t) {
            CoreUtils.logDebug(TAG, "Failed to call static method: "+className+"."+methodName+"()", t);
        }
        return result;
    }

    public static Object callStaticMethod(String className, String methodName, Class<?> argType, Object argValue) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException
    {
            // getMethod needs the exact declared parameter type, not a subtype; the null receiver
            // works because the method is static.
            Method m = Class.forName(className).getMethod(methodName, argType);
            return m.invoke(null, argValue);
    }

    public static Object callMethodSafe(String className, String methodName, Object obj, Object def, Object ... args)
    {
        Object result = def;
        try {
            result = callMethod(className, methodName, obj, args);
        } catch (Throwable t) {
            CoreUtils.logDebug(TAG, "Failed to call method: "+className+"."+methodName+"()", t);
        }
        return result;
    }

    public static Object callMethod(String className, String methodName, Object obj, Object ... args) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException
    {
        // The public method of that name whose parameters take the given args is invoked.
        for (Method m : Class.forName(className).getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterTypes().length == args.length) {
                try {
                    return m.invoke(obj, args);
                } catch (IllegalArgumentException wrongTypes) {
                    // An overload with other parameter types; try the next one.
                }
            }
        }
        // Reached when no overload with a matching name and count accepted the arguments.
        throw new NoSuchMethodException(className + "." + methodName);
    }

    public static String getStaticFieldAsString(String className, String fieldName, String def)
    {
        String value = null;
        try {
            Class<?> clazz = Class.forName(className);
            Field field = clazz.getField(fieldName);
            // A non-static field is not read, so the result falls back to def.
            if (Modifier.isStatic(field.getModifiers())) {
                Object valObj = field.get(null);
                if (valObj != null) {
                    value = valObj.toString();
                }
            }
        } catch (Throwable t) {
            CoreUtils.logDebug(TAG, "Failed to get field value "+className+"."+fieldName+": "+t.getMessage());
        }
        return value == null? def : value;
    }

    public static String getFieldAsString(String className, String fieldName, Object obj, String def)
    {
        String value = null;
        try {
            Class<?> clazz = Class.forName(className);
            Field field = clazz.getField(fieldName);
            // For a static field obj is ignored, so this also reads static values.
            Object valObj = field.get(obj);
            if (valObj != null) {
                value = valObj.toString();
            }
        } catch (Throwable t) {
            CoreUtils.logDebug(TAG, "Failed to get field value "+className+"."+fieldName+": "+t.getMessage());
        }
        return value == null? def : value;
    }
 }
