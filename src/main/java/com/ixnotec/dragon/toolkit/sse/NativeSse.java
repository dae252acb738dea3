/*
 * A package-private contract for the enhancement engine: create it, initialize it with frequency,
 * mic, feature flags and tuning data, process receive, reference and multi-channel audio, then
 * destroy it.
 */
package com.ixnotec.dragon.toolkit.sse;

/** The speech signal enhancement engine. */
interface NativeSse {
    boolean createSse();

    void destroySse();

    boolean initialize(int frequency, int mic, boolean echoCancel, boolean noiseSuppression, boolean beamForming,
            boolean ssePic, byte[] tuningFile);

    short[][] processRecv(short[] mic, short[] ref);

    short[] processRef(short[] mic, short[] ref);

    short[] processPic(short[][] audio);

    byte[] getVoconConfiguration();

    String getVersion();
}
