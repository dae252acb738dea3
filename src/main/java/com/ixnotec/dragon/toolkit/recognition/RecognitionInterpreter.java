/*
 * Generic over the raw result type T. One interpreter turns a result into an
 * InterpretedRecognition, lists the slots needing update and fills DataParams for a follow-up
 * cloud request.
 */
package com.ixnotec.dragon.toolkit.recognition;

import com.ixnotec.dragon.toolkit.cloudservices.DataParam;

import java.util.List;

/** The application's reading of a recognizer's raw results. */
public interface RecognitionInterpreter<T> {
    InterpretedRecognition getInterpretedResult(T result) throws InterpretException;

    /** Names of the word slots the result says need updating. */
    List<String> getUpdateRequiredList(T result) throws InterpretException;

    /** Adds to params what the cloud should get from this local result; true when the cloud is to go on. */
    boolean processForCloud(T result, List<DataParam> params);
}
