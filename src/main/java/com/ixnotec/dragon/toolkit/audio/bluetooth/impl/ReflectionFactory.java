/*
 * Looks up classes, constructors, methods and fields by name through Java reflection, and creates
 * instances. Every lookup reports failure by returning null, because caught exceptions go to a
 * handler that discards them. getMethodFromStrings and getConstructorFromStrings turn parameter
 * type names into classes with getClassForName, which also accepts primitive names such as "int".
 * The class holds no state and cannot be instantiated.
 */
package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionFactory {

    /**
     * The private constructor means only the static helpers are used.
     */
    private ReflectionFactory() {
    }

    /**
     * Uses the public no-argument constructor; a null name, a missing class, or an inaccessible or
     * abstract class gives null.
     */
    public static Object newObject(String className) {
        if (className != null) {
            try {
                return Class.forName(className).newInstance();
            } catch (ClassNotFoundException e) {
                handleException(e);
            } catch (IllegalAccessException e) {
                handleException(e);
            } catch (InstantiationException e) {
                handleException(e);
            }
        }
        return null;
    }

    /**
     * Passes params straight to the constructor. If the constructor itself throws, the
     * InvocationTargetException is swallowed and null is returned. An argument mismatch raises
     * IllegalArgumentException, which is not caught here.
     */
    public static Object newObject(Constructor constructor, Object... params) {
        Object newObject = null;

        if (constructor != null) {
            try {
                newObject = constructor.newInstance(params);
            } catch (IllegalAccessException e) {
                handleException(e);
            } catch (InstantiationException e) {
                handleException(e);
            } catch (InvocationTargetException e) {
                handleException(e);
            }
        }
        return newObject;
    }

    /**
     * getMethod finds only public methods, including inherited ones.
     */
    public static Method getMethod(String className, String methodName, Class<?>... params) {
        if (className != null && methodName != null) {
            try {
                return Class.forName(className).getMethod(methodName, params);
            } catch (ClassNotFoundException e) {
                handleException(e);
            } catch (IllegalArgumentException e) {
                handleException(e);
            } catch (NoSuchMethodException e) {
                handleException(e);
            }
        }
        return null;
    }

    public static Class<?> getClassForName(String className) {
        Class<?> cls = null;
        try {
            // Class.forName cannot resolve primitive names, so a ClassNotFoundException triggers
            // the primitive lookup; e.g. "int" gives Integer.TYPE, while "java.lang.String"
            // resolves directly.
            cls = Class.forName(className);
        } catch (ClassNotFoundException e1) {
            // The result stays null when neither lookup matches.
            cls = getPrimitiveClassForName(className);
            if (cls == null) {
                handleException(e1);
            }
        }

        return cls;
    }

    /**
     * Covers the eight primitive keywords plus "void"; any other name returns null.
     */
    private static Class<?> getPrimitiveClassForName(String className) {
        Class<?> cls = null;
        if ("int".equals(className)) {
            cls = Integer.TYPE;
        } else if ("boolean".equals(className)) {
            cls = Boolean.TYPE;
        } else if ("float".equals(className)) {
            cls = Float.TYPE;
        } else if ("double".equals(className)) {
            cls = Double.TYPE;
        } else if ("char".equals(className)) {
            cls = Character.TYPE;
        } else if ("byte".equals(className)) {
            cls = Byte.TYPE;
        } else if ("void".equals(className)) {
            cls = Void.TYPE;
        } else if ("short".equals(className)) {
            cls = Short.TYPE;
        } else if ("long".equals(className)) {
            cls = Long.TYPE;
        }

        return cls;
    }

    public static Method getMethodFromStrings(String className, String methodName,
            String... params) {
        // Type names are resolved before the null checks, and an unresolved name leaves a null
        // entry; e.g. {"int", "Foo"} becomes {Integer.TYPE, null} when Foo cannot be found.
        int size = params.length;
        Class<?>[] paramsClasses = new Class[size];
        for (int i = 0; i < size; ++i) {
            paramsClasses[i] = getClassForName(params[i]);
        }

        if (className != null && methodName != null) {
            try {
                return Class.forName(className).getMethod(methodName, paramsClasses);
            } catch (ClassNotFoundException e) {
                handleException(e);
            } catch (IllegalArgumentException e) {
                handleException(e);
            } catch (NoSuchMethodException e) {
                handleException(e);
            }
        }
        return null;
    }

    /**
     * Uses the same name-to-class conversion as getMethodFromStrings, but getConstructor matches
     * only public constructors of the named class.
     */
    public static Constructor getConstructorFromStrings(String className, String... params) {
        int size = params.length;
        Class<?>[] paramsClasses = new Class[size];
        for (int i = 0; i < size; ++i) {
            paramsClasses[i] = getClassForName(params[i]);
        }

        if (className != null) {
            try {
                return Class.forName(className).getConstructor(paramsClasses);
            } catch (ClassNotFoundException e) {
                handleException(e);
            } catch (IllegalArgumentException e) {
                handleException(e);
            } catch (NoSuchMethodException e) {
                handleException(e);
            }
        }
        return null;
    }

    /**
     * getField returns public fields, including inherited ones, or null on any lookup failure.
     */
    public static Field getField(String className, String fieldName) {
        if (className != null && fieldName != null) {
            try {
                return Class.forName(className).getField(fieldName);
            } catch (ClassNotFoundException e) {
                handleException(e);
            } catch (NoSuchFieldException e) {
                handleException(e);
            }

        }
        return null;
    }

    private static void handleException(Exception e) {
        // Exceptions are deliberately ignored
    }
}
