package com.norvato.tlsipsdk.communication.transport;

import com.norvato.tlsipsdk.communication.RtpPacket;

/**
 * RTP 頻道封裝類別。
 *
 * 目前僅為 RtpPacket 的子類別，未新增任何成員。
 */
public class RtpChannel extends RtpPacket {
}
