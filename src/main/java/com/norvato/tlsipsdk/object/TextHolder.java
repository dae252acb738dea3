/*
 * Holds one mutable string that callers can read and replace at any time after construction; null
 * is accepted unchanged.
 */
package com.norvato.tlsipsdk.object;

public class TextHolder {
    private String value;

    public TextHolder(String value) {
        this.value = value;
    }

    // Getter
    public String getValue() {
        return value;
    }

    // Setter
    public void setValue(String newValue) {
        this.value = newValue;
    }
}
