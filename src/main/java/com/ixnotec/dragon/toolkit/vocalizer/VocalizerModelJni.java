/*
 * A bare mutable record whose fields are written from native code, so they must keep their names.
 */
package com.ixnotec.dragon.toolkit.vocalizer;

/** A voice model found by the engine; the native code fills the fields. */
class VocalizerModelJni {
    String language;
    String voice;
    String model;
    String gender;
    int freqKhz;
}
