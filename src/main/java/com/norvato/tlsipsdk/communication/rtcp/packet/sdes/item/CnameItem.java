/*
 * An SDES item whose type is always 1 and whose length follows from the given text.
 */
package com.norvato.tlsipsdk.communication.rtcp.packet.sdes.item;

public class CnameItem extends SdesItem {

    public CnameItem(String value) {
        this.setType(1);
        this.setValue(value);
    }
}
