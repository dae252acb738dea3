/*
 * Parses one received SIP message's text into header fields and SDP media settings, and builds
 * outgoing SIP header and SDP lines as strings. parseMessage is the entry point. It classifies the
 * start line, reads headers into fields, checks the body size against Content-Length, and passes
 * an SDP body to parseSdp. parseSdp fills codec vectors held as static state in SipController2,
 * then matchCodecs pairs them with that class's local codec lists. Callers read the results
 * through the getters after parseMessage returns. The builder methods take their values as
 * parameters, and many return an empty string when their main value is null.
 */
package com.norvato.tlsipsdk.session;

import android.util.Base64;

import com.norvato.tlsipsdk.media.Codec;
import com.norvato.tlsipsdk.media.CodecList;
import com.norvato.tlsipsdk.communication.srtp2.SrtpManager;
import com.norvato.tlsipsdk.util.Log;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Fields are not reset before parsing. A second parseMessage call on the same instance keeps any
 * value the new message lacks, and appends its Via lines to the old ones.
 */
public class SipMessage {
	String rawMessage;
	String logTag = "SipSDKApp_objSipMessage";
	int status = -1;
	int parsing = 0; // 判斷此訊息是否已parsing過
	// 公用變數
	String msgType; // 訊息代號
	String proxyHost = null;
	// 標頭欄
	String recordRoute = null;
	/**
	 * Holds every Via line in message order, each ending in CRLF; branch comes only from the first
	 * one.
	 */
	String via = null;
	String branch = null;
	String contact = null;
	String toUri = null;
	String toTag = null;
	String toDisplayName = null;
	String toHeader = null;
	String fromUri = null;
	String fromTag = null;
	String fromDisplayName = null;
	String fromHeader = null;
	String callId = null;
	String cseq = null;
	String cseqMethod = null;
	/**
	 * Holds only the auth scheme token that precedes the parameters, for example "Digest".
	 */
	String wwwAuth = null;
	String realm = null;
	/**
	 * realm, nonce and qop are shared by WWW-Authenticate and Proxy-Authenticate, so whichever
	 * header comes later in the message overwrites them.
	 */
	String nonce = null;
	String qop = null;
	String expires = null;
	String allow = null;
	String userAgent = null;
	String contentType = null;
	String accept = null;
	String contentLength = null;
	String event = null;
	String subscriptionState = null;
	String authorization = null;
	String proxyAuth = null;
	// SDP欄
	String startLine = null;
	String body = null;
	String mediaIp = null;
	String audioPort = null;
	String videoPort = null;
	/**
	 * These audio defaults stay in effect when the SDP has no ptime or rtpmap lines: 20 ms
	 * packets, payload type 8 named PCMA, at 8000 Hz.
	 */
	int ptime = 20;
	int payloadType = 8;
	String payloadName = "PCMA";
	int sampleRate = 8000;
	/**
	 * These are the video defaults, used when no video rtpmap line or codec match replaces them.
	 */
	int videoPayloadType = 120;
	String videoPayloadName = "VP8";
	int videoSampleRate = 90000;

	boolean withSdp = false;
	/**
	 * Becomes true at an m=video line and false at an m=audio line. It decides whether rtpmap and
	 * direction attributes apply to audio or video.
	 */
	boolean parsingVideo = false;
	/**
	 * Directions are stored as seen from this side, so a remote sendonly is recorded here as
	 * recvonly.
	 */
	String audioDirection = "sendrecv";
	String videoDirection = "sendrecv";

	/**
	 * Set when any a=crypto line is parsed. The keys hold the text after "inline:" and stay empty
	 * otherwise.
	 */
	private boolean cryptoEnabled = false;
	private String audioCryptoKey = "";
	private String videoCryptoKey = "";

	/**
	 * Returns the text between the first start marker and the next end marker after it. For
	 * example, ("a;branch=z9;r", "branch=", ";") gives "z9". If the end marker is missing after
	 * the start, substring(0, -1) throws StringIndexOutOfBoundsException.
	 */
	private String substringBetween(String text, String start, String end) {
		String s1 = text.substring(text.indexOf(start) + start.length());
		return s1.substring(0, s1.indexOf(end));
	}

	/**
	 * Returns the first line that begins with either prefix, or null if none does. StringTokenizer
	 * treats CR and LF as separate delimiters and skips empty tokens, so blank lines are never
	 * returned.
	 */
	private String findLineStartingWithEither(String text, String l1,
			String l2) {
		String temp = "";
		boolean found = false;
		StringTokenizer st = new StringTokenizer(text, "\r\n");
		while (st.hasMoreElements()) {
			String h = st.nextToken();
			if (h.startsWith(l1) || h.startsWith(l2)) {
				temp = h;
				found = true;
				break;
			}
		}
		if (found)
			return temp;
		else
			return null;
	}

	/**
	 * Single-prefix version of the search above, with the same tokenizing and the same null result
	 * when nothing matches.
	 */
	private String findLineStartingWith(String text, String l) {
		String temp = "";
		boolean found = false;
		StringTokenizer st = new StringTokenizer(text, "\r\n");
		while (st.hasMoreElements()) {
			String h = st.nextToken();
			if (h.startsWith(l)) {
				temp = h;
				found = true;
				break;
			}
		}
		if (found)
			return temp;
		else
			return null;
	}

	/**
	 * Joins folded header lines: a line that begins with a space or tab is appended to the
	 * previous line after that line's trailing CRLF is removed. Blank lines are dropped by the
	 * tokenizer. On an exception, the text built so far is returned.
	 */
	private String unfoldHeaders(String text) {
		String message = "";
		try {
			StringTokenizer st = new StringTokenizer(text, "\r\n");
			while (st.hasMoreElements()) {
				String h = st.nextToken();
				if (h.startsWith(" ") || h.startsWith("\t")) {
					// If the very first line is a continuation, message is still empty and
					// substring(0, -2) throws. The catch below logs it and returns what has been
					// built.
					Log.e(logTag, "與上一行同一Header");
					// 去掉上一行結尾的\r\n、再加上這行
					message = message.substring(0, message.length() - 2) + h
							+ "\r\n";
				} else
					message += h + "\r\n";
			}
		} catch (Exception ex) {
			Log.e(logTag, " Exception:" + ex.toString());
		}
		return message;
	}

	/**
	 * Walks the header block line by line and assigns matching fields, accepting the compact forms
	 * m:, t:, f:, i:, l: and c: next to the full names. Lines with unknown names are ignored.
	 * Returns false only when an exception occurs.
	 */
	private boolean parseHeaders(String headers) {
		// Unfolding runs only when a continuation line is present, so ordinary headers skip the
		// extra pass.
		if (headers.contains("\r\n\t") || headers.contains("\r\n "))
			headers = unfoldHeaders(headers);
		// Parse headers
		try {
			StringTokenizer st = new StringTokenizer(headers, "\r\n");
			while (st.hasMoreElements()) {
				String h = st.nextToken();
				// Only the first Via line sets branch. Later Via lines are appended to via so all
				// of them can be read back in order.
				if (h.startsWith("Via: ")) {
					if (via == null || via.equals("")) {
						via = h + "\r\n";
						// Parse branch
						try {
							// For "Via: SIP/2.0/UDP h:5060;branch=z9hG4bK1;rport" this gives
							// "z9hG4bK1". If branch is the last parameter, no ";" follows it,
							// substringBetween throws, and branch is set to null.
							branch = substringBetween(h, "branch=", ";");
						} catch (Exception e) {
							branch = null;
						}
					} else
						via += h + "\r\n";
				} else if (h.startsWith("Record-Route: ")) {
					// 14 is the length of "Record-Route: ". Each later Record-Route line replaces
					// the earlier one.
					recordRoute = h.substring(h.indexOf("Record-Route: ") + 14);
				} else if (h.startsWith("m: <") || h.startsWith("Contact: <")
						|| h.startsWith("Contact: \"")) {
					// Takes the URI inside the angle brackets. expires gets everything after
					// "expires=" to the end of the line, and a later Expires header overwrites it.
					contact = substringBetween(h, "<", ">");
					if (h.indexOf("expires=") > 0)
						expires = h.substring(h.indexOf("expires=") + 8);
				} else if (h.startsWith("t: ") || h.startsWith("To: ")) {
					String temp = "";
					if (h.startsWith("t: ")) {
						temp = h.substring(h.indexOf("t: ") + 3);
						toHeader = temp;
					} else if (h.startsWith("To: ")) {
						temp = h.substring(h.indexOf("To: ") + 4);
						toHeader = temp;
					}
					toUri = substringBetween(h, "<", ">");
					if (h.indexOf("tag=") > 0)
						toTag = h.substring(h.indexOf("tag=") + 4);
					try {
						// The display name runs from the first quote up to "<sip:". If "<sip:" is
						// absent the substring throws, and the empty catch leaves the old value in
						// place.
						if (h.indexOf("\"") > 0)
							toDisplayName = h.substring(h.indexOf("\""),
									h.indexOf("<sip:"));
					} catch (Exception e) {
					}
				} else if (h.startsWith("f: ") || h.startsWith("From: ")) {
					String temp = "";
					if (h.startsWith("f: ")) {
						temp = h.substring(h.indexOf("f: ") + 3);
						fromHeader = temp;
					} else if (h.startsWith("From: ")) {
						temp = h.substring(h.indexOf("From: ") + 6);
						fromHeader = temp;
					}
					fromUri = substringBetween(h, "<", ">");
					if (h.indexOf("tag=") > 0)
						fromTag = h.substring(h.indexOf("tag=") + 4);
					try {
						if (h.indexOf("\"") > 0)
							fromDisplayName = h.substring(h.indexOf("\""),
									h.indexOf("<sip:"));
					} catch (Exception e) {
					}
				} else if (h.startsWith("i: ") || h.startsWith("Call-ID: ")) {
					// Takes the text after the first space and trims it, which works for both "i:
					// " and "Call-ID: ".
					callId = h.substring(h.indexOf(" ") + 1);
					callId = callId.trim();
				} else if (h.startsWith("CSeq: ")) {
					// For "CSeq: 12 INVITE", cseq becomes "12" and cseqMethod becomes "INVITE".
					// Trimming first keeps trailing whitespace from becoming the method.
					h = h.trim();// 去掉space與Tab
					cseq = substringBetween(h, " ", " ");
					cseqMethod = h.substring(h.lastIndexOf(" ") + 1);
				} else if (h.startsWith("WWW-Authenticate: ")) {
					// For `WWW-Authenticate: Digest realm="r",nonce="n"`, wwwAuth is "Digest".
					// Each comma-separated value is cut from two characters after "=" (skipping
					// the "=" and the opening quote) up to the last character (dropping the
					// closing quote).
					String temp = h.substring(h.indexOf(" ") + 1);
					wwwAuth = temp.substring(0, temp.indexOf(" "));
					temp = temp.substring(temp.indexOf(" ") + 1);
					StringTokenizer st2 = new StringTokenizer(temp, ",");
					while (st2.hasMoreElements()) {
						String h2 = st2.nextToken();
						if (h2.trim().startsWith("realm"))
							realm = h2.substring(h2.indexOf("=") + 2,
									h2.length() - 1);
						else if (h2.trim().startsWith("nonce"))
							nonce = h2.substring(h2.indexOf("=") + 2,
									h2.length() - 1);
						else if (h2.trim().startsWith("qop"))
							qop = h2.substring(h2.indexOf("=") + 2,
									h2.length() - 1);
					}
				} else if (h.startsWith("Proxy-Authenticate: ")) {
					// Parsed the same way as WWW-Authenticate, but the scheme goes to proxyAuth.
					// It writes into the same realm, nonce and qop fields.
					String temp = h.substring(h.indexOf(" ") + 1);
					proxyAuth = temp.substring(0, temp.indexOf(" "));
					temp = temp.substring(temp.indexOf(" ") + 1);
					StringTokenizer st2 = new StringTokenizer(temp, ",");
					while (st2.hasMoreElements()) {
						String h2 = st2.nextToken();
						if (h2.trim().startsWith("realm"))
							realm = h2.substring(h2.indexOf("=") + 2,
									h2.length() - 1);
						else if (h2.trim().startsWith("nonce"))
							nonce = h2.substring(h2.indexOf("=") + 2,
									h2.length() - 1);
						else if (h2.trim().startsWith("qop"))
							qop = h2.substring(h2.indexOf("=") + 2,
									h2.length() - 1);
					}
				} else if (h.startsWith("Expires: ")) {
					expires = h.substring(h.indexOf(" ") + 1);
					expires = expires.trim();
				} else if (h.startsWith("Allow: ")) {
					allow = h.substring(h.indexOf(" ") + 1);
					allow = allow.trim();
				} else if (h.startsWith("User-Agent: ")) {
					userAgent = h.substring(h.indexOf(" ") + 1);
					userAgent = userAgent.trim();
				} else if (h.startsWith("l: ")
						|| h.startsWith("Content-Length: ")) {
					contentLength = h.substring(h.indexOf(" ") + 1);
					contentLength = contentLength.trim();
				} else if (h.startsWith("c: ")
						|| h.startsWith("Content-Type: ")) {
					// Content-Type and Accept are lower-cased so parseMessage can compare them
					// with "application/sdp" exactly.
					contentType = h.substring(h.indexOf(" ") + 1);
					contentType = contentType.trim().toLowerCase();
				} else if (h.startsWith("Accept: ")) {
					accept = h.substring(h.indexOf(" ") + 1);
					accept = accept.trim().toLowerCase();
				} else if (h.startsWith("Event: ")) {
					event = h.substring(h.indexOf(" ") + 1);
					event = event.trim();
				} else if (h.startsWith("Subscription-state: ")
						|| h.startsWith("Subscription-State: ")) {
					subscriptionState = h.substring(h.indexOf(" ") + 1);
					subscriptionState = subscriptionState.trim();
				}
			}
		} catch (Exception ex) {
			// Fields assigned before the failing line keep their values even though false is
			// returned.
			Log.e(logTag, " Exception:" + ex.toString());
			return false;
		}
		return true;
	}

	/**
	 * Reads an SDP body line by line into media address, ports, payloads, directions and crypto
	 * keys, then calls matchCodecs. The offered payload ids, names and clock rates go into
	 * SipController2's static vectors. Returns false if any line throws, for example a non-numeric
	 * ptime.
	 */
	private boolean parseSdp(String sdp) {
		// Clears the shared codec vectors and onHold first, so they describe only this SDP and not
		// an earlier offer.
		SipController2.onHold = false;
		SipController2.dialedNumbers.clear();
		SipController2.dialedIds.clear();
		SipController2.missedIds.clear();
		SipController2.missedNumbers.clear();
		SipController2.answeredIds.clear();
		SipController2.rejectedNumbers.clear();
		SipController2.answeredNumbers.clear();
		try {
			StringTokenizer st = new StringTokenizer(sdp, "\r\n");
			while (st.hasMoreElements()) {
				String h = st.nextToken();
				// Only IPv4 connection lines are read. A media-level c= line that follows the
				// session-level one overwrites it.
				if (h.startsWith("c=IN IP4 ")) {
					mediaIp = h.substring(h.indexOf("c=IN IP4 ") + 9);
					mediaIp = mediaIp.trim();
					Log.d(logTag, "trans_IP=" + mediaIp);
				} else if (h.startsWith("m=audio ")) {
					parsingVideo = false;
					SipController2.onHold = false;
					String temp = h.substring(h.indexOf("m=audio ") + 8);
					String items[] = temp.split(" ");
					audioPort = items[0];

					StringBuilder sb = new StringBuilder();
					for (int i = 1; i < items.length; i++) {
						sb.append(items[i]).append(" ");
					}
					StringTokenizer st2 = new StringTokenizer(sb.toString(), " ");
					while (st2.hasMoreElements()) {
						String mediaFormat = st2.nextToken();
						if (mediaFormat.equals("0")) {
							SipController2.dialedIds.add(Integer.valueOf(0));
							SipController2.dialedNumbers.add("PCMU");
						}

						if (mediaFormat.equals("8")) {
							SipController2.dialedIds.add(Integer.valueOf(8));
							SipController2.dialedNumbers.add("PCMA");
						}
					}
				}
				// This is a separate if chain from the one above, so attribute lines are tested
				// even when the c= or m=audio test did not match.
				if (h.startsWith("a=ptime:")) {
					String temp = h.substring(h.indexOf(":") + 1);
					temp = temp.trim();
					ptime = Integer.parseInt(temp);
					Log.d(logTag, "Ptime=" + ptime);
				} else if (h.startsWith("a=rtpmap:")) {
					// 格式範例：
					// a=rtpmap:0 PCMU/8000
					// a=rtpmap:8 PCMA/8000
					// a=rtpmap:18 G729/8000
					// a=rtpmap:126 opus/48000
					Log.d(logTag, "isParsingVideoSDP=" + parsingVideo);
					// Audio rtpmap. payloadType is overwritten by each line, so without a later
					// codec match it ends as the last audio rtpmap's type.
					if (!parsingVideo) {
						String temp = h.substring(h.indexOf(":") + 1);
						temp = temp.substring(0, temp.indexOf(" "));
						payloadType = Integer.parseInt(temp);
						Log.d(logTag, "PayloadType=" + payloadType);
						if (payloadType == 0)
							Log.d(logTag, "預設已加入PCMU(0)");
						if (payloadType == 8)
							Log.d(logTag, "預設已加入PCMA(8)");
						// Types 0 and 8 were already added from the m-line. Skipping them here
						// keeps dialedIds and dialedNumbers from holding duplicates.
						if (payloadType == 0 || payloadType == 8) {
							continue;
						}
						// dialedIds and dialedNumbers are appended together, so one index pairs an
						// id with its name for matchCodecs. missedIds gets only the clock rates
						// and does not stay aligned with them.
						SipController2.dialedIds.add(Integer.valueOf(payloadType));

						String temp2 = h.substring(h.indexOf(":") + 1);
						temp2 = temp2.substring(temp2.indexOf(" ") + 1);
						StringTokenizer st2 = new StringTokenizer(temp2, "/");
						if (st2.hasMoreElements()) {
							payloadName = st2.nextToken();
							Log.d(logTag, "PayloadTypeName=" + payloadName);
							SipController2.dialedNumbers.add(payloadName);
						}
						if (st2.hasMoreElements()) {
							temp = st2.nextToken();
							sampleRate = Integer.parseInt(temp);
							Log.d(logTag, "SampleRate=" + sampleRate);
							SipController2.missedIds.add(Integer.valueOf(sampleRate));
						}
					} else {
						// Video rtpmap lines add to the same dialedIds and dialedNumbers vectors
						// as audio, and their clock rates go to missedIds.
						String temp = h.substring(h.indexOf(":") + 1);
						temp = temp.substring(0, temp.indexOf(" "));
						videoPayloadType = Integer.parseInt(temp);
						SipController2.dialedIds.add(Integer.valueOf(
								videoPayloadType));
						Log.d(logTag, "receivedMediaFormat.add="
								+ videoPayloadType);

						String temp2 = h.substring(h.indexOf(":") + 1);
						temp2 = temp2.substring(temp2.indexOf(" ") + 1);
						StringTokenizer st2 = new StringTokenizer(temp2, "/");
						if (st2.hasMoreElements()) {
							videoPayloadName = st2.nextToken();
							SipController2.dialedNumbers.add(videoPayloadName);
							Log.d(logTag, "receivedMediaName.add="
									+ videoPayloadName);
						} else
							continue;
						if (st2.hasMoreElements()) {
							temp = st2.nextToken();
							videoSampleRate = Integer.parseInt(temp);
							SipController2.missedIds.add(Integer.valueOf(
									videoSampleRate));
							Log.d(logTag, "receivedMediaSampleRate.add="
									+ videoSampleRate);
						} else
							continue;
					}
				} else if (h.startsWith("a=sendrecv")) {
					if (parsingVideo)
						videoDirection = "sendrecv";
					else
						audioDirection = "sendrecv";
				} else if (h.startsWith("a=sendonly")) {
					// The remote direction is mirrored. A remote a=sendonly means this side only
					// receives, so "recvonly" is stored; a=recvonly is mirrored the same way.
					if (parsingVideo)
						videoDirection = "recvonly";
					else
						audioDirection = "recvonly";
				} else if (h.startsWith("a=recvonly")) {
					if (parsingVideo)
						videoDirection = "sendonly";
					else
						audioDirection = "sendonly";
				} else if (h.startsWith("a=inactive")) {
					if (parsingVideo)
						videoDirection = "inactive";
					else
						audioDirection = "inactive";
				} else if (h.startsWith("a=crypto:")) {
					// Stores everything after "inline:" to the end of the line. If "inline:" is
					// missing, cryptoItems[1] throws and parseSdp returns false.
					String cryptoItems[] = h.split("inline:");
					// onHold is true only after an m=video line with a nonzero port, so crypto
					// lines in that section go to videoCryptoKey and all others go to
					// audioCryptoKey.
					if (SipController2.onHold)
						videoCryptoKey = cryptoItems[1];
					else
						audioCryptoKey = cryptoItems[1];
					cryptoEnabled = true;

				} else if (h.startsWith("m=video ")) {
					// A video port of "0" marks the video stream as declined (RFC 4566), so onHold
					// is cleared again.
					parsingVideo = true;
					SipController2.onHold = true;
					String temp = h.substring(h.indexOf("m=video ") + 8);
					String items[] = temp.split(" ");
					videoPort = items[0];
					Log.d(logTag, "trans_Video_port=" + videoPort);
					if (videoPort.equals("0"))
						SipController2.onHold = false;
				}
			}
			// Matching runs only when every line parsed without an exception.
			matchCodecs();
		} catch (Exception ex) {
			return false;
		}
		return true;
	}

	/**
	 * The specific codes are checked before the "SIP/2.0 4", "5" and "6" prefixes, so those
	 * prefixes catch only unlisted codes. For example, "SIP/2.0 415 ..." gives "456", while
	 * "SIP/2.0 302 ..." matches nothing and gives null.
	 */
	private String parseMsgType(String message) {
		String msgType = null;
		try {
			if (message.startsWith("SIP/2.0 100 "))
				msgType = "100";
			else if (message.startsWith("SIP/2.0 180 "))
				msgType = "180";
			else if (message.startsWith("SIP/2.0 181 "))
				msgType = "181";
			else if (message.startsWith("SIP/2.0 183 "))
				msgType = "183";
			else if (message.startsWith("SIP/2.0 200 "))
				msgType = "200";
			else if (message.startsWith("SIP/2.0 202 "))
				msgType = "202";
			else if (message.startsWith("SIP/2.0 401 "))
				msgType = "401";
			else if (message.startsWith("SIP/2.0 403 "))
				msgType = "403";
			else if (message.startsWith("SIP/2.0 404 "))
				msgType = "404";
			else if (message.startsWith("SIP/2.0 406 "))
				msgType = "406";
			else if (message.startsWith("SIP/2.0 407 "))
				msgType = "407";
			else if (message.startsWith("SIP/2.0 408 "))
				msgType = "408";
			else if (message.startsWith("SIP/2.0 480 "))
				msgType = "480";
			else if (message.startsWith("SIP/2.0 481 "))
				msgType = "481";
			else if (message.startsWith("SIP/2.0 484 "))
				msgType = "484";
			else if (message.startsWith("SIP/2.0 486 "))
				msgType = "486";
			else if (message.startsWith("SIP/2.0 487 "))
				msgType = "487";
			else if (message.startsWith("SIP/2.0 488 "))
				msgType = "488";
			else if (message.startsWith("SIP/2.0 491 "))
				msgType = "491";
			else if (message.startsWith("SIP/2.0 500 "))
				msgType = "500";
			else if (message.startsWith("SIP/2.0 503 "))
				msgType = "503";
			else if (message.startsWith("SIP/2.0 504 "))
				msgType = "504";
			else if (message.startsWith("SIP/2.0 603 "))
				msgType = "603";
			else if (message.startsWith("SIP/2.0 4"))
				msgType = "456";
			else if (message.startsWith("SIP/2.0 5"))
				msgType = "456";
			else if (message.startsWith("SIP/2.0 6"))
				msgType = "456";
			else if (message.startsWith("BYE "))
				msgType = "BYE";
			else if (message.startsWith("CANCEL "))
				msgType = "CANCEL";
			else if (message.startsWith("UPDATE "))
				msgType = "UPDATE";
			else if (message.startsWith("INVITE "))
				msgType = "INVITE";
			else if (message.startsWith("ACK "))
				msgType = "ACK";
			else if (message.startsWith("OPTIONS "))
				msgType = "OPTIONS";
			else if (message.startsWith("NOTIFY "))
				msgType = "NOTIFY";
			else if (message.startsWith("UPDATE "))
				msgType = "UPDATE";
			else if (message.startsWith("INFO "))
				msgType = "INFO";
			else if (message.startsWith("MESSAGE "))
				msgType = "MESSAGE";
		} catch (Exception e) {
		}
		return msgType;
	}

	/**
	 * Pairs local codec names with offered ones. For each name in callNumbers, every equal entry
	 * in dialedNumbers adds that name to missedNumbers and the id at the same index to
	 * answeredIds. For example, with callNumbers [PCMA, PCMU] and an offer "0 8", dialedNumbers is
	 * [PCMU, PCMA], the result is [PCMA, PCMU] with ids [8, 0], and payloadName ends as PCMU with
	 * type 0.
	 */
	private void matchCodecs() {
		for (int i1 = 0; i1 < SipController2.callNumbers.size(); i1++) {
			Log.d(logTag, "mediaName[" + i1 + "]="
					+ SipController2.callNumbers.elementAt(i1));
			for (int i2 = 0; i2 < SipController2.dialedNumbers.size(); i2++) {
				if ((SipController2.dialedNumbers.elementAt(i2))
						.equals(SipController2.callNumbers.elementAt(i1))) {
					// These fields are assigned before the type check below, so a skipped entry
					// still leaves its name and type in them until a later match replaces them.
					payloadName = SipController2.callNumbers.elementAt(i1);
					payloadType = ((Integer) SipController2.dialedIds
							.elementAt(i2)).intValue();
					// A PCMA match is accepted only with id 8, and a PCMU match only with id 0.
					if (payloadName.equals("PCMA") && payloadType != 8) {
						Log.d(logTag, "Matched PayloadTypeName="
								+ payloadName);
						Log.d(logTag, "Not matched PayloadType="
								+ payloadType);
						Log.d(logTag, "Skip this PCMA!!!");
					} else if (payloadName.equals("PCMU") && payloadType != 0) {
						Log.d(logTag, "Matched PayloadTypeName="
								+ payloadName);
						Log.d(logTag, "Not matched PayloadType="
								+ payloadType);
						Log.d(logTag, "Skip this PCMU!!!");
					} else {
						Log.d(logTag, "Matched PayloadTypeName="
								+ payloadName);
						Log.d(logTag, "Matched PayloadType=" + payloadType);

						SipController2.missedNumbers.add(payloadName);
						SipController2.answeredIds.add(Integer.valueOf(payloadType));
					}
				}
			}
		}

		// The same matching for names in ringingNumbers. Results go to rejectedNumbers and
		// answeredNumbers, and the last match sets the video payload fields.
		for (int i1 = 0; i1 < SipController2.ringingNumbers.size(); i1++) {
			Log.d(logTag, "mediaName_video[" + i1 + "]="
					+ SipController2.ringingNumbers.elementAt(i1));
			for (int i2 = 0; i2 < SipController2.dialedNumbers.size(); i2++) {
				if ((SipController2.dialedNumbers.elementAt(i2))
						.equals(SipController2.ringingNumbers.elementAt(i1))) {
					videoPayloadName = SipController2.ringingNumbers
							.elementAt(i1);
					videoPayloadType = ((Integer) SipController2.dialedIds
							.elementAt(i2)).intValue();

					Log.d(logTag, "Matched PayloadTypeName_video="
							+ videoPayloadName);
					Log.d(logTag, "Matched PayloadType_video="
							+ videoPayloadType);

					SipController2.rejectedNumbers.add(videoPayloadName);
					SipController2.answeredNumbers.add(Integer.valueOf(
							videoPayloadType));
					Log.w(logTag, "define.matchedMediaFormat_video.size():"
							+ SipController2.answeredNumbers.size());
				}
			}
		}
	}

	/**
	 * Builds a multi-line dump of the parsed fields for logging. via already ends each line with
	 * CRLF, so nothing is added after it. A null field prints as "null".
	 */
	public String describe() {
		try {
			return "************************************************\r\n"
					+ "訊息代號:" + msgType + "***\r\n回復對應訊息名稱:"
					+ cseqMethod + "\r\n" + via + "Contact:" + contact + "\r\n"
					+ "To:" + toUri + "\r\n" + "ToTag:" + toTag + "\r\n"
					+ "ToDisplayInfo:" + toDisplayName + "\r\n" + "From:"
					+ fromUri + "\r\n" + "FromTag:" + fromTag + "\r\n"
					+ "FromDisplayInfo:" + fromDisplayName + "\r\n" + "CallID:"
					+ callId + "\r\n" + "CSeq:" + cseq + "\r\n" + "CSeq_MsgTpe:"
					+ cseqMethod + "\r\n" + "Auth:" + authorization + "\r\n"
					+ "ProxyAuth:" + proxyAuth + "\r\n" + "WWWAuth:" + wwwAuth
					+ "\r\n" + "Realm:" + realm + "\r\n" + "Nonce:" + nonce
					+ "\r\n" + "Qop:" + qop + "\r\n" + "Expire:" + expires
					+ "\r\n" + "Allow:" + allow + "\r\n" + "UserAgent:"
					+ userAgent + "\r\n" + "ContentLength:" + contentLength
					+ "\r\n" + "isWithSDP:" + withSdp + "\r\n" + "trans_IP:"
					+ mediaIp + "\r\n" + "trans_Audio_por:" + audioPort
					+ "\r\n" + "trans_Video_port:" + videoPort + "\r\n"
					+ "Ptime:" + ptime
					+ "\r\n************************************************";
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * For example, ("INVITE", "sip:100@h") gives "INVITE sip:100@h SIP/2.0\r\n".
	 */
	public String requestLine(String method, String requestUri) {
		return method + " " + requestUri + " SIP/2.0\r\n";
	}

	/**
	 * Returns true only when the start line is recognised, the headers parse, and the body size
	 * equals Content-Length. An SDP body is then parsed, unless this is a 200 reply to OPTIONS,
	 * whose body goes to SipController2.loadSortedContacts.
	 */
	public boolean parseMessage(String msg) {
		try {
			// parsing is set to 1 before any check, so it stays 1 even when this call returns
			// false.
			parsing = 1;
			msgType = parseMsgType(msg);
			Log.d(logTag, "msgType=" + msgType);
			if (msgType == null) {
				Log.d(logTag, "無msgType(可能是非完整訊息)");
				return false;
			}

			// Adding "aaa" in front makes the start marker match at position 0, so the result is
			// the text before the first CRLF.
			startLine = substringBetween("aaa" + msg, "aaa", "\r\n");
			// temp drops the start line; the headers are everything from there up to the first
			// blank line.
			String temp = msg.substring(msg.indexOf("\r\n") + 2);
			String headers = temp.substring(0, temp.indexOf("\r\n\r\n"));
			// The headers end at the first blank line. An exception anywhere in this method is
			// logged and false is returned, as are a header parse failure, an unknown start line
			// and a body length mismatch.
			if (!parseHeaders(headers))
				return false;
			temp = temp.substring(temp.indexOf("\r\n\r\n") + 4);
			// Content-Length counts bytes, so the body is measured as UTF-8 bytes rather than
			// chars. For example, a body of "é" has length 1 but counts as 2 bytes.
			int temp_length = temp.getBytes("UTF-8").length;

			// 判斷訊息是否完整-1
			if ((contentLength != null)
					&& (temp_length != Integer.parseInt(contentLength))) {
				Log.d(logTag, "9999received.getBytes().length=" + temp_length);
				Log.d(logTag, "9999msgContentLength=" + contentLength);
				Log.d(logTag, "SDP長度跟內容不符(非完整訊息)");
				return false;
			}

			// With no Content-Length, an empty body or a zero length, body is not stored and
			// nothing is parsed.
			if (contentLength == null || temp_length <= 0
					|| Integer.parseInt(contentLength) <= 0)
				;
			else {
				body = temp;
				if (contentType == null) {
					if (accept.equals("application/sdp")
							&& cseqMethod.equals("OPTIONS")
							&& msgType.equals("200")) {
						SipController2.loadSortedContacts(temp);
					}
				} else if (!contentType.equals("application/sdp"))
					;
				else {
					// The return value of parseSdp is not checked, so a failure inside the SDP
					// still lets parseMessage return true with withSdp set.
					if (!cseqMethod.equals("OPTIONS") || !msgType.equals("200")) {
						withSdp = true;
						parseSdp(temp);
					}
					else
						SipController2.loadSortedContacts(temp);
				}
			}
		} catch (Exception ex) {
			Log.e(logTag, " Exception:" + ex.toString());
			return false;
		}
		return true;
	}

	public String getMsgType() {
		return msgType;
	}

	public String maxForwardsHeader(String maxForwards) {
		return "Max-Forwards: " + maxForwards + "\r\n";
	}

	/**
	 * The first argument is written where the status code goes. For example, ("200", "OK") gives
	 * "SIP/2.0 200 OK\r\n".
	 */
	public String statusLine(String sipVersion, String statusCode) {
		return "SIP/2.0" + " " + sipVersion + " " + statusCode + "\r\n";
	}

	/**
	 * For example, ("Bob", "100", "h", "t1") gives `From: "Bob" <sip:100@h>;tag=t1` plus CRLF. The
	 * tag goes after the closing bracket, and a null display name is written as "null".
	 */
	public String fromHeader(String displayName, String user, String host,
			String tag) {
		String string = "From: " + "\"" + displayName + "\"" + " <" + "sip:"
				+ user + "@" + host;
		if (tag != null)
			string += ">;tag=" + tag + "\r\n";
		else
			string += ">\r\n";
		return string;
	}

	/**
	 * Joins the o= fields with spaces and leaves out each null part. Only username adds the "o="
	 * prefix, so a null username gives a line without it.
	 */
	public String originLine(String username, String sessId, String sessVer,
			String netType, String addrType, String unicastAddress) {
		String sdpLine = "";
		if (username != null)
			sdpLine += "o=" + username;

		if (sessId != null)
			sdpLine += " " + sessId;

		if (sessVer != null)
			sdpLine += " " + sessVer;

		if (netType != null)
			sdpLine += " " + netType;

		if (addrType != null)
			sdpLine += " " + addrType;

		if (unicastAddress != null)
			sdpLine += " " + unicastAddress;

		return sdpLine + "\r\n";
	}

	/**
	 * Strings, URI, response and cnonce are quoted; nc, qop and algorithm are not. For example,
	 * auth "Digest" with user "u" and realm "r" starts `Proxy-Authorization: Digest
	 * username="u",realm="r"`. CRLF is appended whether or not algorithm is given.
	 */
	public String proxyAuthorizationHeader(String auth, String user,
			String realm, String nonce, String url, String response,
			String cnonce, String nc, String qop, String algorithm) {
		String string = "";
		if (auth != null)
			string += "Proxy-Authorization: " + auth;
		if (user != null)
			string += " username=" + "\"" + user + "\"";
		if (realm != null)
			string += ",realm=" + "\"" + realm + "\"";
		if (nonce != null)
			string += ",nonce=" + "\"" + nonce + "\"";
		if (url != null)
			string += ",uri=" + "\"" + url + "\"";
		if (response != null)
			string += ",response=" + "\"" + response + "\"";
		if (cnonce != null)
			string += ",cnonce=" + "\"" + cnonce + "\"";
		if (nc != null)
			string += ",nc=" + nc;
		if (qop != null)
			string += ",qop=" + qop;
		if (algorithm != null)
			string += ",algorithm=" + algorithm + "\r\n";
		else
			string += "\r\n";
		return string;
	}

	/**
	 * Builds an m= line plus one rtpmap line per format, all at a 90000 Hz clock. mediaNames must
	 * have at least as many entries as mediaFormats, or elementAt throws.
	 */
	public String mediaSectionVideo(String mediaType, String mediaPort,
			String protType, Vector mediaFormats, Vector mediaNames) {
		String mediaSection_audio = "";
		String rtpmapLines = "";
		if (mediaType != null)
			mediaSection_audio += "m=" + mediaType;

		if (mediaPort != null)
			mediaSection_audio += " " + mediaPort;
		if (protType != null)
			mediaSection_audio += " " + protType;
		if (mediaFormats != null) {
			for (int i = 0; i < mediaFormats.size(); i++) {
				mediaSection_audio += " " + mediaFormats.elementAt(i);
				rtpmapLines += "a=rtpmap:" + mediaFormats.elementAt(i)
						+ " " + mediaNames.elementAt(i) + "/90000\r\n";
			}
		}
		mediaSection_audio += "\r\n";// 結束m=那一行
		mediaSection_audio += rtpmapLines;
		// The crypto line follows RFC 4568: AES_CM_128_HMAC_SHA1_80 uses a 16-byte master key and
		// a 14-byte salt, taken here from the video SRTP context.
		if (SrtpManager.getInstance().isReceiverReady()) {
			// 16-byte master key followed by 14-byte master salt
			byte[] cryptoKey = new byte[30];
			System.arraycopy(SrtpManager.getInstance().getVideoContext()
					.getMasterKey(), 0, cryptoKey, 0, 16);
			System.arraycopy(SrtpManager.getInstance().getVideoContext()
					.getMasterSalt(), 0, cryptoKey, 16, 14);

			// 30 bytes encode to exactly 40 Base64 characters, so no padding would be produced
			// anyway. NO_WRAP keeps the whole key on the same line.
			String str = Base64.encodeToString(cryptoKey,
					Base64.NO_PADDING | Base64.NO_WRAP);
	
			mediaSection_audio += "a=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:"
					+ str + "\r\n";
		}
		return mediaSection_audio;
	}

	public String connectionLine(String netType, String addrType, String address) {
		String line = "";
		if (netType != null)
			line += "c=" + netType;

		if (addrType != null)
			line += " " + addrType;

		if (address != null)
			line += " " + address;

		return line + "\r\n";
	}

	/**
	 * Unlike fromHeader, no space is written between the quoted name and "<sip:".
	 */
	public String toHeader(String displayName, String user, String domain,
			String tag) {
		String string = "";
		// When either the display name or the user equals this fixed marker, the anonymous URI is
		// used and the name and domain are dropped.
		if (displayName.equals("未顯示來電") || user.equals("未顯示來電")) {
			if (tag == null)
				string = "To: <sip:anonymous@anonymous.invalid>\r\n";
			else
				string = "To: " + "<sip:anonymous@anonymous.invalid>;tag="
						+ tag + "\r\n";
			return string;
		}
		if (tag == null)
			string = "To: \"" + displayName + "\"" + "<sip:" + user + "@"
					+ domain + ">\r\n";
		else
			string = "To: \"" + displayName + "\"" + "<sip:" + user + "@"
					+ domain + ">;tag=" + tag + "\r\n";
		return string;
	}

	/**
	 * Host and port are written only when both are given. For example, ("TLS", "h", "5061", "z9",
	 * "rport") gives "Via: SIP/2.0/TLS h:5061;branch=z9;rport\r\n".
	 */
	public String viaHeader(String transport, String host, String port,
			String branch, String parameters) {
		String line = "";

		if (transport != null)
			line += "Via: SIP/2.0/" + transport;

		if (host != null && port != null)
			line += " " + host + ":" + port;

		if (branch != null)
			line += ";" + "branch=" + branch;

		if (parameters != null)
			line += ";" + parameters;

		return line + "\r\n";
	}

	/**
	 * The prefix is written only when user, host and port are all non-null; otherwise the result
	 * holds just the remaining parameters and ">". expires goes inside the brackets as a URI
	 * parameter.
	 */
	public String contactHeader(String transport, String user, String host,
			String port, String instance, String expires) {
		String string = "";
		if (user != null && host != null && port != null)
			string += "Contact: " + "<sip:" + user + "@" + host + ":" + port
					+ ";" + "transport=" + transport;
		if (instance != null)
			string += ";rinstance=" + instance;
		if (expires != null)
			string += ";expires=" + expires + ">\r\n";
		else
			string += ">\r\n";
		return string;
	}

	/**
	 * Same layout as proxyAuthorizationHeader, under the Authorization header name.
	 */
	public String authorizationHeader(String auth, String user, String realm,
			String nonce, String url, String response, String cnonce,
			String nc, String qop, String algorithm) {
		String string = "";
		if (auth != null)
			string += "Authorization: " + auth;
		if (user != null)
			string += " username=" + "\"" + user + "\"";
		if (realm != null)
			string += ",realm=" + "\"" + realm + "\"";
		if (nonce != null)
			string += ",nonce=" + "\"" + nonce + "\"";
		if (url != null)
			string += ",uri=" + "\"" + url + "\"";
		if (response != null)
			string += ",response=" + "\"" + response + "\"";
		if (cnonce != null)
			string += ",cnonce=" + "\"" + cnonce + "\"";
		if (nc != null)
			string += ",nc=" + nc;
		if (qop != null)
			string += ",qop=" + qop;
		if (algorithm != null)
			string += ",algorithm=" + algorithm + "\r\n";
		else
			string += "\r\n";
		return string;
	}

	/**
	 * Builds the audio m= line and its rtpmap lines. opus gets a 48000 Hz two-channel rtpmap plus
	 * an fmtp line, and every other format gets 8000 Hz. The SRTP audio context supplies the
	 * crypto key when the receiver is ready.
	 */
	public String mediaSectionAudio(String mediaType, String mediaPort,
			String protType, Vector mediaFormats, Vector mediaNames) {
		String mediaSection_audio = "";
		String rtpmapLines = "";
		if (mediaType != null)
			mediaSection_audio += "m=" + mediaType;

		if (mediaPort != null)
			mediaSection_audio += " " + mediaPort;
		if (protType != null)
			mediaSection_audio += " " + protType;
		if (mediaFormats != null) {
			for (int i = 0; i < mediaFormats.size(); i++) {
				// A name found in CodecList whose codec reports enabled is left out of both the m=
				// line and the rtpmap lines.
				Codec codec = CodecList
						.getByName(mediaNames.elementAt(i).toString());
				if (codec != null && codec.isEnabled()) {
					Log.w(logTag,
							"skip video format: "
									+ mediaNames.elementAt(i).toString());
					continue;
				}
				mediaSection_audio += " " + mediaFormats.elementAt(i);
				if (mediaNames.elementAt(i).equals("opus")) {
					rtpmapLines += "a=rtpmap:" + mediaFormats.elementAt(i)
					+ " " + mediaNames.elementAt(i) + "/48000/2\r\n";
					rtpmapLines += "a=fmtp:" + mediaFormats.elementAt(i)
					+ " " + "maxplaybackrate=48000; sprop-maxcapturerate=16000; stereo=0; sprop-stereo=0; useinbandfec=0; usedtx=0\r\n";
				} else
					rtpmapLines += "a=rtpmap:" + mediaFormats.elementAt(i)
					+ " " + mediaNames.elementAt(i) + "/8000\r\n";
			}
		}
		mediaSection_audio += "\r\n";// 結束m=那一行
		mediaSection_audio += rtpmapLines;
		// Same 16-byte key plus 14-byte salt layout as the video section, but read from the audio
		// SRTP context.
		if (SrtpManager.getInstance().isReceiverReady()) {
			
			// 16-byte master key followed by 14-byte master salt
			byte[] cryptoKey = new byte[30];
			System.arraycopy(SrtpManager.getInstance().getAudioContext().getMasterKey(), 0, cryptoKey, 0, 16);
			System.arraycopy(SrtpManager.getInstance().getAudioContext().getMasterSalt(), 0, cryptoKey, 16, 14);
			String str = Base64.encodeToString(cryptoKey, Base64.NO_PADDING | Base64.NO_WRAP);
			mediaSection_audio += "a=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:"+ str + "\r\n";
		}
		return mediaSection_audio;
	}

	public String getCallId() {
		return callId;
	}

	public String callIdHeader(String callId) {
		if (callId != null)
			return "Call-ID: " + callId + "\r\n";
		else
			return "";
	}

	public String referToHeader(String ext, String domain) {
		return "Refer-To: " + "<sip:" + ext + "@" + domain + ">\r\n";
	}

	public String getCseq() {
		return cseq;
	}

	public String pCalledMobileHeader(String calledMobile) {
		if (calledMobile != null)
			return "P-Called-MobileNO: " + calledMobile + "\r\n";
		else
			return "";
	}

	/**
	 * Both the number and the method are needed; if either is null the header is omitted.
	 */
	public String cseqHeader(String cseq, String msgType) {
		if (cseq != null && msgType != null)
			return "CSeq: " + cseq + " " + msgType + "\r\n";
		else
			return "";
	}

	public String recordRouteHeader(String rr) {
		if (rr != null)
			return "Record-Route: " + rr + "\r\n";
		else
			return "";

	}

	/**
	 * A description is quoted and added as a parameter. CRLF ends the line either way.
	 */
	public String reasonHeader(String reason, String description) {
		String string = "";
		if (reason != null)
			string += "Reason: " + reason;
		if (description != null)
			string += ";description=" + "\"" + description + "\"" + "\r\n";
		else
			string += "\r\n";
		return string;
	}

	public boolean isWithSdp() {
		return withSdp;
	}

	public String getAudioPort() {
		return audioPort;
	}

	public String routeHeader(String route) {
		if (route != null)
			return "Route: " + route + "\r\n";
		else
			return "";
	}

	/**
	 * For example, ("0", "0") gives "t=0 0\r\n". A null end time still ends the line with CRLF.
	 */
	public String timeLine(String beginTime, String endTime) {
		String string = "";
		if (beginTime != null)
			string += "t=" + beginTime;
		if (endTime != null)
			string += " " + endTime + "\r\n";
		else
			string += "\r\n";
		return string;
	}

	public String getVideoPort() {
		return this.videoPort;
	}

	public String expiresHeader(String expires) {
		if (expires != null)
			return "Expires: " + expires + "\r\n";
		else
			return "";
	}

	/**
	 * For example, ("ptime", "20") gives "a=ptime:20\r\n" and ("sendrecv", null) gives
	 * "a=sendrecv\r\n".
	 */
	public String attributeLine(String name, String value) {
		String line = "";
		if (name != null)
			line += "a=" + name;
		if (value != null)
			line += ":" + value;
		return line + "\r\n";
	}

	public String getMediaIp() {
		return mediaIp;
	}

	public String allowHeader(String allow) {
		if (allow != null)
			return "Allow: " + allow + "\r\n";
		else
			return "";

	}

	/**
	 * The value comes from whichever of Contact's expires parameter or the Expires header appears
	 * later in the message.
	 */
	public String getExpires() {
		return expires;
	}

	public String userAgentHeader(String user_agent) {
		if (user_agent != null)
			return "User-Agent: " + user_agent + "\r\n";
		else
			return "";
	}

	public int getPtime() {
		return ptime;
	}

	public String pushTokenHeader(String pushToken) {
		if (pushToken != null)
			return "X-push_token: " + pushToken + "\r\n";
		else
			return "";
	}

	/**
	 * This is the last codec match from matchCodecs, or else the last audio rtpmap type, or the
	 * default 8.
	 */
	public int getPayloadType() {
		return payloadType;
	}

	public String contentLengthHeader(String length) {
		if (length != null)
			return "Content-Length: " + length + "\r\n";
		else
			return "";
	}

	public int getSampleRate() {
		return this.sampleRate;
	}

	public String contentTypeHeader(String type) {
		if (type != null)
			return "Content-Type: " + type + "\r\n";
		else
			return "";
	}

	public int getVideoPayloadType() {
		return this.videoPayloadType;
	}

	public String xuaHeader(String x_ua) {
		if (x_ua != null)
			return "X-UA: " + x_ua + "\r\n";
		else
			return "";
	}

	public int getVideoSampleRate() {
		return this.videoSampleRate;
	}

	public String supportedHeader(String supported) {
		if (supported != null)
			return "Supported: " + supported + "\r\n";
		else
			return "";
	}

	public String getCseqMethod() {
		return this.cseqMethod;
	}

	public String warningHeader(String warning) {
		if (warning != null)
			return "Warning: " + warning + "\r\n";
		else
			return "";
	}

	/**
	 * The value is mirrored from the remote SDP, as parseSdp stores it.
	 */
	public String getAudioDirection() {
		return this.audioDirection;
	}

	public String versionLine(String version) {
		if (version != null)
			return "v=" + version + "\r\n";
		else
			return "";
	}

	public String getVideoDirection() {
		return this.videoDirection;
	}

	public String sessionNameLine(String name) {
		if (name != null)
			return "s=" + name + "\r\n";
		else
			return "";
	}

	public boolean isCryptoEnabled() {
		return this.cryptoEnabled;
	}

	/**
	 * The text after "inline:" is returned as it was received, still Base64-encoded, or empty when
	 * no crypto line was parsed.
	 */
	public String getAudioCryptoKey() {
		return this.audioCryptoKey;
	}

	public String getVideoCryptoKey() {
		return this.videoCryptoKey;
	}

}
