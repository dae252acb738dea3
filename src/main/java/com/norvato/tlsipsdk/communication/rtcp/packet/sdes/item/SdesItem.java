/*
 * Holds one SDES item's type and text. setValue records the text's character count as the length,
 * so the length is never set on its own.
 */
package com.norvato.tlsipsdk.communication.rtcp.packet.sdes.item;

public class SdesItem {
    private int type;
    private int length;
    private String value;

    private void setLength(int length) {
        this.length = length;
    }

    public int getLength() {
        return this.length;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
        // A null value throws here.
        this.setLength(value.length());
    }

    public int getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
