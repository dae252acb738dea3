/*
 * Holds RTP counters for audio and video, send and receive, in one shared instance that
 * RtcpManager reads to build reports and resets when streams stop. Each StreamStats tracks
 * sequence numbers with a wrap count, where one cycle is 65536 numbers, plus a base sequence that
 * is set per report interval and received counts. From these it derives the fraction lost and the
 * cumulative lost.
 */
package com.norvato.tlsipsdk.communication.rtcp;

public class RtcpStats {

    public static class StreamStats {
        private long ssrc = 0;
        private int totalPackets = 0;
        private int lastSeq = 0; // 上次接收到的 RTP 封包序號
        private int receivedPackets = 0; // 接收到的 RTP 封包數
        private int priorReceived = 0; // 上個區間的接收封包數
        private long totalBytes = 0;
        private int packetsSent = 0;
        private int bytesSent = 0;
        private int fractionLost = 0; // 區間封包遺失率 = (expected - (received - priorReceived)) / (expected * 1.0) * 256;
        private int cumulativeLost = 0;
        private int maxSeq = 0; // 最大的 RTP 封包序號
        private int cycles = 0; // ROC
        private int baseSeq = 0; // 基準 RTP 封包序號
        private int remoteBaseSeq = 0; // Remote Base
        private int snapshotA = 0;
        private int snapshotB = 0;
        private int snapshotC = 0;

        public long getSsrc() {
            return ssrc;
        }

        public void setTotalPackets(int totalPackets) {
            this.totalPackets = totalPackets;
        }

        /**
         * computeFractionLost multiplies the second value by 65536, so it acts as the base wrap
         * count; RtcpManager passes the report block's highest seq and cycle count after each
         * report.
         */
        public void setSeqBase(int baseSeq, int remoteBaseSeq) {
            this.baseSeq = baseSeq;
            this.remoteBaseSeq = remoteBaseSeq;
        }

        public void setSsrc(long ssrc) {
            this.ssrc = ssrc;
        }

        public int getTotalPackets() {
            return totalPackets;
        }

        /**
         * The first seq recorded sets baseSeq and maxSeq, since a 0 in either counts as unset;
         * later calls change only lastSeq, and maxSeq moves only through updateMaxSeq.
         */
        public void recordSeq(int seq) {
            // Initial the Base Sequence Number.
            if (this.baseSeq == 0) {
                this.baseSeq = seq;
            }

            // Initial the maximum SeqNum
            if (this.maxSeq == 0) {
                this.maxSeq = seq;
            }

            // Record lastSeq
            this.lastSeq = seq;
        }

        public void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        public int getLastSeq() {
            return lastSeq;
        }

        public void setReceivedPackets(int receivedPackets) {
            this.receivedPackets = receivedPackets;
        }

        public int getReceivedPackets() {
            return receivedPackets;
        }

        public void setPriorReceived(int priorReceived) {
            this.priorReceived = priorReceived;
        }

        public int getPriorReceived() {
            return priorReceived;
        }

        public void setPacketsSent(int packetsSent) {
            this.packetsSent = packetsSent;
        }

        /**
         * 供 SR（Sender Report）欄位使用。
         *
         * @return 目前的 totalBytes。
         */
        public long getTotalBytes() {
            return this.totalBytes;
        }

        public void setBytesSent(int bytesSent) {
            this.bytesSent = bytesSent;
        }

        public int getPacketsSent() {
            return this.packetsSent;
        }

        public void setFractionLost(int fractionLost) {
            this.fractionLost = fractionLost;
        }

        public int getBytesSent() {
            return this.bytesSent;
        }

        public void setCumulativeLost(int cumulativeLost) {
            this.cumulativeLost = cumulativeLost;
        }


        /**
         * Counts the expected packets from the base to maxSeq across wraps, compares them with the
         * packets received since priorReceived, scales the result to 0 to 256 and stores it.
         * Example: cycles 0, maxSeq 1100, baseSeq 1000, remoteBaseSeq 0 and lastSeq 1100 give
         * expected 100; received 190 with prior 100 means 90 arrived, so 10/100*256 truncates to
         * 25. When expected is 0, the float division yields NaN or negative infinity, and both end
         * as 0.
         */
        public int computeFractionLost() {
            // Skip if no RTP packet received.
            if (lastSeq == 0 && receivedPackets == 0) {
                return 0;
            }

            int expected = 0;
            // One cycle counts as 65536 sequence numbers. The +1 applies only while lastSeq is still the base
            // and no cycle has passed.
            if (lastSeq == baseSeq && cycles == 0) {
                expected = (cycles * 65536 + maxSeq) -
                        (remoteBaseSeq * 65536 + baseSeq) + 1;
            } else {
                expected = (cycles * 65536 + maxSeq) -
                        (remoteBaseSeq * 65536 + baseSeq);
            }

            fractionLost = (int)(((expected - (receivedPackets - priorReceived)) /
                    ((float)expected * 1.0f)) * 256);

            // Just simply avoid negative result.
            if (fractionLost < 0) {
                fractionLost = 0;
            }

            return fractionLost;
        }

        public void setCycles(int cycles) {
            this.cycles = cycles;
        }

        /**
         * Stores and returns the extended max sequence minus lastSeq plus one, minus the received
         * count; like computeFractionLost, it overwrites the stored field on each call.
         */
        public int computeCumulativeLost() {
            cumulativeLost = (cycles * 65536 + maxSeq) -
                    lastSeq + 1 - receivedPackets;
            return cumulativeLost;
        }

        /**
         * Guesses the wrap count for seq relative to maxSeq without changing any state. A jump of
         * more than 32768 up from a low maxSeq means a late packet from the previous cycle, giving
         * cycles - 1. A seq more than 32768 below a high maxSeq means a wrap, giving cycles + 1.
         * For example, maxSeq 65000 with seq 10 gives cycles + 1, and maxSeq 100 with seq 65000
         * gives cycles - 1.
         */
        public int estimateCycles(int seq) {
            int newCycle = cycles;
            if (this.maxSeq < 0x8000) {
                // Check if seq is more than 32768 less than current seq.
                if ((seq - this.maxSeq) > 0x8000) {
                    --newCycle;
                }
            } else {
                // Check if seq is more than 32768 more than current seq.
                if ((this.maxSeq - 0x8000) > seq) {
                    ++newCycle;
                }
            }

            return newCycle;
        }

        public int getCycles() {
            return cycles;
        }

        /**
         * maxSeq takes seq on every call, even when seq is lower; cycles is adjusted first, from
         * the old maxSeq.
         */
        public void updateMaxSeq(int seq) {
            // estimate cycles first.
            int newCycle = this.estimateCycles(seq);
            // setCycles as new cycle.
            this.setCycles(newCycle);
            // setMaxSeq
            this.maxSeq = seq;
        }

        public int getMaxSeq() {
            return this.maxSeq;
        }


        public void setSnapshotA(int snapshotA) {
            this.snapshotA = snapshotA;
        }

        public int getSnapshotA() {
            return this.snapshotA;
        }

        public void setSnapshotB(int snapshotB) {
            this.snapshotB = snapshotB;
        }

        public int getSnapshotB() {
            return this.snapshotB;
        }

        public void setSnapshotC(int snapshotC) { this.snapshotC = snapshotC; }

        public int getSnapshotC() { return this.snapshotC; }



        /**
         * Clears ssrc as well, so reports built after a reset carry SSRC 0 until setSsrc is called
         * again.
         */
        public void reset() {
            ssrc = 0;
            totalPackets = 0;
            lastSeq = 0; // 上次接收到的RTP封包序號
            receivedPackets = 0;
            priorReceived = 0;
            totalBytes = 0;
            packetsSent = 0;
            bytesSent = 0;
            fractionLost = 0; // 封包遺失率
            cumulativeLost = 0;
            maxSeq = 0;
            remoteBaseSeq = 0;
            baseSeq = 0;
            cycles = 0;
            snapshotA = 0;
            snapshotB = 0;
            snapshotC = 0;
        }
    }

    // readonly
    private final StreamStats audioSend;
    private final StreamStats videoSend;
    private final StreamStats audioRecv;
    private final StreamStats videoRecv;

    private static final RtcpStats inst = new RtcpStats();
    public static RtcpStats getInstance() {
        return inst;
    }

    private RtcpStats() {
        audioSend = new StreamStats();
        videoSend = new StreamStats();

        audioRecv = new StreamStats();
        videoRecv = new StreamStats();
    }

    public StreamStats getAudioSend() {
        return audioSend;
    }

    public StreamStats getVideoSend() {
        return videoSend;
    }

    public StreamStats getAudioRecv() {
        return audioRecv;
    }

    public StreamStats getVideoRecv() {
        return videoRecv;
    }

    /**
     * stopAudioRtcp calls this, so stopping audio also clears the video counters; stopVideoRtcp
     * uses resetVideo instead.
     */
    public void resetAll() {
        audioSend.reset();
        videoSend.reset();
        audioRecv.reset();
        videoRecv.reset();
    }

    public void resetAudio() {
        audioSend.reset();
        audioRecv.reset();
    }

    public void resetVideo() {
        videoSend.reset();
        videoRecv.reset();
    }
}
