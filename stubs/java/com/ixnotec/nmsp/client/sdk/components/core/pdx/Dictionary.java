// Stand-in for the vendor NMSP client SDK, which is not in the tree and cannot be had: only the members the toolkit calls.
package com.ixnotec.nmsp.client.sdk.components.core.pdx;

import java.util.Enumeration;

/** A PDX dictionary; getType gives the PDX type code of a key (see the toolkit's Data). */
public interface Dictionary {
    Enumeration<?> keys();

    short getType(String key);

    boolean containsKey(String key);

    int getInteger(String key);

    byte[] getByteString(String key);

    String getUTF8String(String key);

    String getAsciiString(String key);

    Sequence getSequence(String key);

    Dictionary getDictionary(String key);

    boolean getBoolean(String key);

    double getDouble(String key);

    void addInteger(String key, int value);

    void addByteString(String key, byte[] value);

    void addUTF8String(String key, String value);

    void addAsciiString(String key, String value);

    void addSequence(String key, Sequence value);

    void addDictionary(String key, Dictionary value);

    void addBoolean(String key, boolean value);

    void addDouble(String key, double value);
}
