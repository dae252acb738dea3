/*
 * A single-method callback through which a byte-array result is delivered.
 */
package com.lanbemex.sms;

public interface BytesResponse {
	void bytesResponse(byte[] result);
}
