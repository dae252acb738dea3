/*
 * Models cloud values as a typed tree: scalar subclasses hold one final value, while Sequence and
 * Dictionary hold ordered children and can be filled after construction. toJSONValue converts a
 * tree to org.json recursively, with includeNulls deciding whether Null dictionary entries are
 * written, and fromJSONValue maps JSON values back to subclasses. Every subclass defines value
 * equality with a matching hash, so whole trees compare by content. The typed getters share one
 * helper that returns null instead of throwing when a child has another type.
 */
package com.ixnotec.dragon.toolkit.core.data;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A typed value tree, as exchanged with the cloud services. Type codes: 192 integer, 4 bytes,
 * 193 UTF-8 string, 22 ASCII string, 16 sequence, 224 dictionary, 7 boolean, 6 double, 5 null.
 */
public abstract class Data implements Serializable {
    /**
     * A fixed serialVersionUID keeps Java serialization of the tree independent of computed ids.
     */
    private static final long serialVersionUID = 1L;

    public static final short TYPE_BYTES = 4;
    public static final short TYPE_NULL = 5;
    public static final short TYPE_DOUBLE = 6;
    public static final short TYPE_BOOLEAN = 7;
    public static final short TYPE_SEQUENCE = 16;
    public static final short TYPE_ASCII_STRING = 22;
    public static final short TYPE_INTEGER = 192;
    public static final short TYPE_UTF8_STRING = 193;
    public static final short TYPE_DICTIONARY = 224;

    /**
     * Set by each subclass constructor; String chooses one of two codes.
     */
    private final short _type;

    protected Data(short type) {
        _type = type;
    }

    public short getType() {
        return _type;
    }

    /** The value as it goes into org.json. */
    abstract Object toJSONValue(boolean includeNulls) throws JSONException;

    /** d as type c, or null when it is of another type. */
    private static <T extends Data> T as(Data d, Class<T> c) {
        // A null d is an instance of nothing, so a missing key or element also yields null.
        return c.isInstance(d) ? c.cast(d) : null;
    }

    /**
     * Recurses into objects and arrays. Whole-number boxes become Integer through intValue, so a
     * Long of 5000000000 keeps only its low 32 bits and becomes 705032704. Other Numbers, such as
     * 3.5, become Double. Anything unmatched becomes a UTF-8 String from toString, so the ASCII
     * type never comes back from JSON.
     */
    static Data fromJSONValue(Object v) throws JSONException {
        if (v == null || v == JSONObject.NULL) return new Null();
        if (v instanceof JSONObject) return Dictionary.createFromJSON((JSONObject) v);
        if (v instanceof JSONArray) return Sequence.createFromJSON((JSONArray) v);
        if (v instanceof java.lang.Boolean) return new Boolean((java.lang.Boolean) v);
        if (v instanceof java.lang.Integer || v instanceof Long || v instanceof Short) {
            return new Integer(((Number) v).intValue());
        }
        if (v instanceof Number) return new Double(((Number) v).doubleValue());
        return new String(v.toString());
    }

    public static class Null extends Data {
        private static final long serialVersionUID = 1L;

        public Null() {
            super(TYPE_NULL);
        }

        @Override
        Object toJSONValue(boolean includeNulls) {
            return JSONObject.NULL;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Null;
        }

        @Override
        public int hashCode() {
            // A fixed hash, since all Null instances are equal.
            return TYPE_NULL;
        }
    }

    public static class Integer extends Data {
        private static final long serialVersionUID = 1L;
        public final int value;

        public Integer(int value) {
            super(TYPE_INTEGER);
            this.value = value;
        }

        @Override
        Object toJSONValue(boolean includeNulls) {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Integer && ((Integer) o).value == value;
        }

        @Override
        public int hashCode() {
            return value;
        }

        @Override
        public java.lang.String toString() {
            return java.lang.String.valueOf(value);
        }
    }

    public static class Double extends Data {
        private static final long serialVersionUID = 1L;
        public final double value;

        public Double(double value) {
            super(TYPE_DOUBLE);
            this.value = value;
        }

        @Override
        Object toJSONValue(boolean includeNulls) {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            // Double.compare makes NaN equal to NaN and 0.0 unequal to -0.0, which agrees with the
            // hash below because both use the same bit pattern.
            return o instanceof Double && java.lang.Double.compare(((Double) o).value, value) == 0;
        }

        @Override
        public int hashCode() {
            return java.lang.Double.valueOf(value).hashCode();
        }

        @Override
        public java.lang.String toString() {
            return java.lang.String.valueOf(value);
        }
    }

    public static class Boolean extends Data {
        private static final long serialVersionUID = 1L;
        public final boolean value;

        public Boolean(boolean value) {
            super(TYPE_BOOLEAN);
            this.value = value;
        }

        @Override
        Object toJSONValue(boolean includeNulls) {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Boolean && ((Boolean) o).value == value;
        }

        @Override
        public int hashCode() {
            return value ? 1 : 0;
        }

        @Override
        public java.lang.String toString() {
            return java.lang.String.valueOf(value);
        }
    }

    public static class Bytes extends Data {
        private static final long serialVersionUID = 1L;
        public final byte[] value;

        public Bytes(byte[] value) {
            super(TYPE_BYTES);
            // The caller's array is stored as is, so later changes to it show through this value.
            this.value = value;
        }

        @Override
        Object toJSONValue(boolean includeNulls) {
            // JSON has no byte type, so the bytes go out as one Base64 string without line breaks;
            // fromJSONValue reads that back as a String, not as Bytes.
            return android.util.Base64.encodeToString(value, android.util.Base64.NO_WRAP);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Bytes && java.util.Arrays.equals(((Bytes) o).value, value);
        }

        @Override
        public int hashCode() {
            return java.util.Arrays.hashCode(value);
        }
    }

    /** A UTF-8 (193) or ASCII (22) string. equals also accepts a plain java.lang.String of the same text. */
    public static class String extends Data {
        private static final long serialVersionUID = 1L;
        public final java.lang.String value;

        public String(java.lang.String value) {
            this(value, false);
        }

        public String(java.lang.String value, boolean ascii) {
            // Only the type code differs; the value, equality and JSON form are the same for both
            // kinds.
            super(ascii ? TYPE_ASCII_STRING : TYPE_UTF8_STRING);
            this.value = value;
        }

        @Override
        Object toJSONValue(boolean includeNulls) {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            // A plain java.lang.String with the same text counts as equal, and hashCode returns
            // the text's own hash so the two agree; the ASCII or UTF-8 type plays no part.
            if (o instanceof java.lang.String) return o.equals(value);
            return o instanceof String && ((String) o).value.equals(value);
        }

        @Override
        public int hashCode() {
            return value.hashCode();
        }

        @Override
        public java.lang.String toString() {
            return value;
        }
    }

    public static class Sequence extends Data {
        private static final long serialVersionUID = 1L;
        /**
         * Private, so callers see it only through the read-only view from getValues or through the
         * typed getters.
         */
        private final ArrayList<Data> _values = new ArrayList<Data>();

        public Sequence() {
            super(TYPE_SEQUENCE);
        }

        public void add(Data value) {
            _values.add(value);
        }

        /**
         * Convenience adders wrap plain values, and strings always get the UTF-8 type.
         */
        public void add(java.lang.String value) {
            add(new String(value));
        }

        public void add(int value) {
            add(new Integer(value));
        }

        public Data get(int index) {
            return _values.get(index);
        }

        public int size() {
            return _values.size();
        }

        public List<Data> getValues() {
            return Collections.unmodifiableList(_values);
        }

        /**
         * Like the other typed getters, this returns null when the element has another type and
         * throws IndexOutOfBoundsException when index is outside 0 to size()-1.
         */
        public Dictionary getDictionary(int index) {
            return as(_values.get(index), Dictionary.class);
        }

        public String getString(int index) {
            return as(_values.get(index), String.class);
        }

        public Sequence getSequence(int index) {
            return as(_values.get(index), Sequence.class);
        }

        public Integer getInt(int index) {
            return as(_values.get(index), Integer.class);
        }

        /**
         * Null elements always stay in the array as JSONObject.NULL; includeNulls is only passed
         * down to nested dictionaries.
         */
        @Override
        Object toJSONValue(boolean includeNulls) throws JSONException {
            JSONArray a = new JSONArray();
            for (Data d : _values) {
                a.put(d.toJSONValue(includeNulls));
            }
            return a;
        }

        /**
         * Builds elements in array order, converting each one through fromJSONValue.
         */
        public static Sequence createFromJSON(JSONArray array) throws JSONException {
            Sequence s = new Sequence();
            for (int i = 0; i < array.length(); i++) {
                s.add(fromJSONValue(array.get(i)));
            }
            return s;
        }

        @Override
        public boolean equals(Object o) {
            // Compares element by element in order, using each element's own equals.
            return o instanceof Sequence && ((Sequence) o)._values.equals(_values);
        }

        @Override
        public int hashCode() {
            return _values.hashCode();
        }
    }

    public static class Dictionary extends Data implements JSONCompliant {
        private static final long serialVersionUID = 1L;
        /**
         * LinkedHashMap keeps insertion order, so JSON output and getEntries list keys in the
         * order they were first put.
         */
        private final LinkedHashMap<java.lang.String, Data> _entries = new LinkedHashMap<java.lang.String, Data>();

        public Dictionary() {
            super(TYPE_DICTIONARY);
        }

        /**
         * Putting an existing key replaces its value but keeps its original place in the order.
         */
        public void put(java.lang.String key, Data value) {
            _entries.put(key, value);
        }

        public void put(java.lang.String key, java.lang.String value) {
            put(key, new String(value));
        }

        public void put(java.lang.String key, int value) {
            put(key, new Integer(value));
        }

        public void put(java.lang.String key, boolean value) {
            put(key, new Boolean(value));
        }

        public Data get(java.lang.String key) {
            return _entries.get(key);
        }

        /** Puts every entry of other here, replacing entries of the same key. */
        public void putAll(Dictionary other) {
            // Keys new to this dictionary are appended in other's order.
            _entries.putAll(other._entries);
        }

        public Data remove(java.lang.String key) {
            return _entries.remove(key);
        }

        public boolean containsKey(java.lang.String key) {
            return _entries.containsKey(key);
        }

        public int size() {
            return _entries.size();
        }

        public Set<Map.Entry<java.lang.String, Data>> getEntries() {
            return Collections.unmodifiableSet(_entries.entrySet());
        }

        public Enumeration<java.lang.String> keys() {
            return Collections.enumeration(_entries.keySet());
        }

        /** The value under key when it is a string, else null. */
        public String getString(java.lang.String key) {
            return as(_entries.get(key), String.class);
        }

        public Dictionary getDictionary(java.lang.String key) {
            return as(_entries.get(key), Dictionary.class);
        }

        public Sequence getSequence(java.lang.String key) {
            return as(_entries.get(key), Sequence.class);
        }

        public Integer getInt(java.lang.String key) {
            return as(_entries.get(key), Integer.class);
        }

        public Bytes getBytes(java.lang.String key) {
            return as(_entries.get(key), Bytes.class);
        }

        /** Writes every entry into json; Null entries only when includeNulls. */
        public void putInJSON(JSONObject json, boolean includeNulls) throws JSONException {
            for (Map.Entry<java.lang.String, Data> e : _entries.entrySet()) {
                // Skips only Null entries at this level, and nested dictionaries apply the same
                // rule through toJSONValue; for example, {a: Null, b: {c: Null}} with includeNulls
                // false gives {"b":{}}.
                if (e.getValue().getType() == TYPE_NULL && !includeNulls) continue;
                json.put(e.getKey(), e.getValue().toJSONValue(includeNulls));
            }
        }

        @Override
        Object toJSONValue(boolean includeNulls) throws JSONException {
            JSONObject o = new JSONObject();
            putInJSON(o, includeNulls);
            return o;
        }

        @Override
        public JSONObject toJSON() {
            try {
                // Always includes Null entries; a JSONException is caught and an empty JSONObject
                // returned, since toJSON declares no checked exception.
                return (JSONObject) toJSONValue(true);
            } catch (JSONException e) {
                return new JSONObject();
            }
        }

        public static Dictionary createFromJSON(JSONObject json) throws JSONException {
            Dictionary d = new Dictionary();
            // Keys are read in the order the JSONObject iterates them, and that order becomes the
            // new dictionary's entry order.
            Iterator<java.lang.String> keys = json.keys();
            while (keys.hasNext()) {
                java.lang.String k = keys.next();
                d.put(k, fromJSONValue(json.get(k)));
            }
            return d;
        }

        @Override
        public boolean equals(Object o) {
            // Map equality ignores entry order, so dictionaries holding the same pairs in
            // different orders are equal.
            return o instanceof Dictionary && ((Dictionary) o)._entries.equals(_entries);
        }

        @Override
        public int hashCode() {
            return _entries.hashCode();
        }
    }
}
