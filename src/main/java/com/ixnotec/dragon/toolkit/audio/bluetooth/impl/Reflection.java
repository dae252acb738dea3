/*
 * Wraps java.lang.reflect lookups so callers need not catch checked exceptions. A missing class,
 * method, constructor or field becomes an unchecked IllegalStateException that carries the cause;
 * getMethodOrNull is the one exception.
 */
package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/** Reflection lookups that throw IllegalStateException when the member is missing (getMethodOrNull gives null). */
public class Reflection {
    public Class<?> getClassForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Finds public methods only, inherited ones included.
     */
    public Method getMethod(Class<?> c, String name, Class<?>... params) {
        try {
            return c.getMethod(name, params);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    public Method getMethodOrNull(Class<?> c, String name, Class<?>... params) {
        try {
            return c.getMethod(name, params);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    public Constructor<?> getConstructor(Class<?> c, Class<?>... params) {
        try {
            // Unlike the method lookups, this also finds private and other non-public
            // constructors.
            return c.getDeclaredConstructor(params);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The value of a static field. */
    public Object getFieldValue(Class<?> c, String name) {
        try {
            // Only public fields are found. Reading an instance field with a null receiver, or an
            // inaccessible field, also ends in IllegalStateException.
            return c.getField(name).get(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
