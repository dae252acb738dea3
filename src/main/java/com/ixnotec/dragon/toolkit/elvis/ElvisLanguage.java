/*
 * Wraps a language name as an immutable value; equality, hashing and toString all use the name
 * alone, so instances with the same name are interchangeable as map or set keys.
 */
package com.ixnotec.dragon.toolkit.elvis;

/** An Elvis language, by its name in the model (bin) file names. */
public class ElvisLanguage {
    public final String name;

    public ElvisLanguage(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ElvisLanguage && ((ElvisLanguage) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
