/*
 * Holds one packet as a byte array, a separate count of valid bytes and a fixed kind chosen at
 * construction.
 */
package com.norvato.tlsipsdk.communication;

public class PacketBuffer {
	public byte[] data;
    public int length;
    private int kind;

    public PacketBuffer(int kind) {
    	// Starts with a 1500-byte array and length 0. setData replaces the array without changing
    	// length, so callers set both.
    	data = new byte[1500];
        length = 0;
        this.kind = kind;
    }
    
    public void setLength(int length) {
        this.length = length;
    }
    
    public void setData(byte[] data) {
        this.data = data;
    }
    
    public byte[] getData(){
    	return data;
    }
    
    public int getLength(){
    	return length;
    }

    public int getKind(){
    	return kind;
    }
}
