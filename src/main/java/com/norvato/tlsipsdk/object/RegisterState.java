/*
 * Holds a registration state code and an optional SIP code. regState is public, so it can be
 * changed directly as well as through setRegState, while sipCode stays null until it is set.
 */
package com.norvato.tlsipsdk.object;

public class RegisterState {
    public int regState;
    private String sipCode = null;

    public RegisterState(int regState) {
        this.regState = regState;
    }

    public int getRegState() {
        return regState;
    }

    public String getSipCode() {
        return sipCode;
    }

    public void setRegState(int regState) {
        this.regState = regState;
    }

    public void setSipCode(String sipCode) {
        this.sipCode = sipCode;
    }
}
