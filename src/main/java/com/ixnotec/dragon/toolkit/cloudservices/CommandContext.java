/*
 * Transaction drives this interface in a fixed order. For a newCop context it calls getSession
 * first and waits for State.getSessionSucceeded. Then it calls initializeCommand, the send methods
 * through Param.send, and endCommand once. Nearly every method may throw; Transaction turns the
 * exception into a TransactionError and ends.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.core.data.Data;

/** One cloud command as a Transaction sends it: created, given parameters, ended. */
public interface CommandContext {
    /** true for the second client generation, which needs an account session first. */
    boolean newCop();

    /** Asks the account service for a session; the answer goes to the transaction's state. */
    void getSession();

    void initializeCommand(String commandName, Data.Dictionary parameters, int flag) throws Exception;

    void endCommand() throws Exception;

    void sendAudioForParam(String paramName, AudioChunk chunk, boolean isLast) throws Exception;

    void sendAudioParam(String paramName) throws Exception;

    void sendDictParam(String paramName, Data.Dictionary dict) throws Exception;

    void sendTextParam(String paramName, String text) throws Exception;

    void sendChoiceParam(String paramName, String choice) throws Exception;

    void sendDataParam(String paramName, byte[] data) throws Exception;

    void sendSeqStartParam(String paramName, Data.Dictionary value) throws Exception;

    void sendSeqChunkParam(String paramName, Data.Dictionary value) throws Exception;

    void sendSeqEndParam(String paramName, Data.Dictionary value) throws Exception;

    void sendTTSParam(String paramName, Data.Dictionary value, NMTAudioSink audioSink) throws Exception;

    /**
     * Transaction calls this from end at most once, and only after start gave it this context.
     */
    void freeResource();
}
