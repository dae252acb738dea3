// Stand-in for the vendor NMSP client SDK, which is not in the tree and cannot be had: only the members the toolkit calls.
package com.ixnotec.nmsp.client.sdk.components.core.pdx;

public interface Sequence {
    int size();

    short getType(int index);

    int getInteger(int index);

    byte[] getByteString(int index);

    String getUTF8String(int index);

    String getAsciiString(int index);

    Sequence getSequence(int index);

    Dictionary getDictionary(int index);

    boolean getBoolean(int index);

    double getDouble(int index);

    void addInteger(int value);

    void addByteString(byte[] value);

    void addUTF8String(String value);

    void addAsciiString(String value);

    void addSequence(Sequence value);

    void addDictionary(Dictionary value);

    void addBoolean(boolean value);

    void addDouble(double value);
}
