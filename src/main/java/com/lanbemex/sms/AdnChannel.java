package com.lanbemex.sms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Low-speed path 2: APDUs through the SIM phonebook (ADN records, "content://icc/adn"). A command,
 * wrapped with the applet id (CardUtil.buildWrappedApdu), is written as contacts whose names carry
 * the bytes two to a character (CardUtil.bytesToChars) and whose numbers carry the segment header
 * "*" index, count, length (two digits each). The card answers with contacts numbered "#" version,
 * index, count, length. The open result reaches the callback on the constructing thread's Looper.
 */
public class AdnChannel extends RecordChannel {

	public interface AdnCallback extends OpenCallback {
	}

	static final Uri ADN_URI = Uri.parse("content://icc/adn");

	/** Length in bytes of the card's contact names; set before a channel is made. */
	private static int nameLength = 14;

	public static void setConfig(int length) {
		nameLength = length;
	}

	private int sw1 = -1;
	private int sw2 = -1;
	private final List<ContentValues> records = new ArrayList<ContentValues>();

	public AdnChannel(Context context, String appletAid, AdnCallback callback) {
		super(context, appletAid);
		open(callback);
	}

	public synchronized byte[] transmit(byte[] apdu) {
		ContentResolver resolver = context.getContentResolver();
		byte[] data = CardUtil.buildWrappedApdu(appletAid, apdu);
		// UCS2 names: one coding byte, then two bytes a character
		int size = (nameLength - 1) / 2 * 2;
		int total = (data.length + size - 1) / size;
		byte[] res = null;
		try {
			for (int i = 0; i < total; i++) {
				byte[] segment = Arrays.copyOfRange(data, i * size, Math.min(data.length, (i + 1) * size));
				ContentValues values = new ContentValues();
				values.put("tag", CardUtil.bytesToChars(segment));
				values.put("number", String.format("*%02d%02d%02d", i + 1, total, segment.length));
				if (resolver.insert(ADN_URI, values) == null) {
					return null;
				}
				records.add(values);
			}
			res = readAnswer(resolver);
		} finally {
			release();
		}
		if (res != null && res.length >= 2) {
			sw1 = res[res.length - 2] & 0xff;
			sw2 = res[res.length - 1] & 0xff;
		}
		return res;
	}

	private byte[] readAnswer(ContentResolver resolver) {
		Cursor cursor = resolver.query(ADN_URI, null, null, null, null);
		if (cursor == null) {
			return null;
		}
		byte[][] segments = null;
		try {
			while (cursor.moveToNext()) {
				String name = cursor.getString(cursor.getColumnIndex("name"));
				String number = cursor.getString(cursor.getColumnIndex("number"));
				if (name == null || number == null || !number.matches("#\\d{7}")) {
					continue;
				}
				int index = Integer.parseInt(number.substring(2, 4));
				int count = Integer.parseInt(number.substring(4, 6));
				int length = Integer.parseInt(number.substring(6, 8));
				if (segments == null) {
					segments = new byte[count][];
					secondaryStatus = number.charAt(1) - '0';
				}
				if (index >= 1 && index <= segments.length) {
					segments[index - 1] = Arrays.copyOf(charsToBytes(name), length);
				}
				records.add(answerRecord(name, number));
			}
		} finally {
			cursor.close();
		}
		if (segments == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] segment : segments) {
			if (segment == null) {
				return null;
			}
			out.write(segment, 0, segment.length);
		}
		return out.toByteArray();
	}

	private static ContentValues answerRecord(String name, String number) {
		ContentValues values = new ContentValues();
		values.put("tag", name);
		values.put("number", number);
		return values;
	}

	private static byte[] charsToBytes(String chars) {
		byte[] bytes = new byte[chars.length() * 2];
		for (int i = 0; i < chars.length(); i++) {
			bytes[i * 2] = (byte) (chars.charAt(i) >> 8);
			bytes[i * 2 + 1] = (byte) chars.charAt(i);
		}
		return bytes;
	}

	public int getSw1() {
		return sw1;
	}

	public int getSw2() {
		return sw2;
	}

	/** Empties the phonebook records the exchanges wrote or read. */
	public synchronized void release() {
		ContentResolver resolver = context.getContentResolver();
		for (ContentValues values : records) {
			values.put("newTag", "");
			values.put("newNumber", "");
			resolver.update(ADN_URI, values, null, null);
		}
		records.clear();
	}

	public void close() {
		release();
	}
}
