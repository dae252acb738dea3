/*
 * A single-method contract merging the local and cloud readings, which may fail with
 * InterpretException.
 */
package com.ixnotec.dragon.toolkit.recognition;

/** Makes one recognition of a local and a cloud one; either may be null. */
public interface InterpretedRecognitionCombiner {
    InterpretedRecognition combine(InterpretedRecognition local, InterpretedRecognition cloud) throws InterpretException;
}
