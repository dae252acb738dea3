/*
 * Defines compile-time constants for screen names and a set of integer codes, 500 and 200 through
 * 211; no logic lives here.
 */
package com.norvato.tlsipsdk.util;

public class SdkConstants {
    // Activity
    public static final String MAIN_ACTIVITY = "MainActivity";
    /**
     * Each value is the constant's name in camel case without underscores, for example
     * KEYPAD_ACTIVITY is "KeypadActivity".
     */
    public static final String WELCOME_ACTIVITY = "WelcomeActivity";
    public static final String KEYPAD_ACTIVITY = "KeypadActivity";
    public static final String OUTGOING_ACTIVITY = "OutgoingActivity";
    public static final String INCOMING_CALL_ACTIVITY = "IncomingCallActivity";
    public static final String CALLING_ACTIVITY = "CallingActivity";
    public static final String SETTING_ACTIVITY = "SettingActivity";
    public static final String INPUT_SIP_PARAMETERS_ACTIVITY = "InputSipParametersActivity";
    public static final String INPUT_SIM_CODE_ACTIVITY = "InputSimCodeActivity";
    public static final String DIALOG_MESSAGE_ACTIVITY = "DialogMessageActivity";
    public static final String CALL_LOG_ACTIVITY = "CallLogActivity";
    public static final String CONTACT_ACTIVITY = "ContactActivity";

    /**
     * Each code equals the number in its name, such as CODE_205 being 205, so changing a value
     * changes what every comparison against it sees.
     */
    public static final int CODE_500 = 500;
    public static final int CODE_200 = 200;
    public static final int CODE_201 = 201;
    public static final int CODE_202 = 202;
    public static final int CODE_203 = 203;
    public static final int CODE_204 = 204;
    public static final int CODE_205 = 205;
    public static final int CODE_206 = 206;
    public static final int CODE_207 = 207;
    public static final int CODE_208 = 208;
    public static final int CODE_209 = 209;
    public static final int CODE_210 = 210;
    public static final int CODE_211 = 211;

}
