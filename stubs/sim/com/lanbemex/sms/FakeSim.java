package com.lanbemex.sms;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.se.omapi.ISecureElementChannel;
import android.se.omapi.ISecureElementListener;
import android.se.omapi.ISecureElementReader;
import android.se.omapi.ISecureElementService;
import android.se.omapi.ISecureElementSession;
import android.telephony.SmsManager;
import com.android.internal.telephony.ISms;
import com.android.internal.telephony.SmsRawData;
import android.telephony.SmsMessage;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the SIM applet (a device, which can't be had here), for Card under Robolectric: an OTI
 * applet (AID A000000701000104000601, reader "SIM1") answering Card's APDU map, installed as the
 * platform's OMAPI service (ShadowSeStub), the SIM's short-message store (ShadowSmsStore) and the
 * "icc" phonebook provider (AdnBook). A Java card ("OTI-JCS") takes plain commands in the 90FF0301
 * wrapper; another OTI card checks command MACs, decrypts PIN blocks and MACs its answers with its
 * session keys, which it hands over in the card info; a long answer comes in 256-byte blocks, each
 * 248 bytes of data with its own random and MAC.
 */
public class FakeSim {
	static final String AID = "A000000701000104000601";
	static final String ZERO_KEY = "00000000000000000000000000000000";
	static final String CARD_MAC_KEY = "00112233445566778899AABBCCDDEEFF";
	static final String CARD_PIN_KEY = "0123456789ABCDEFFEDCBA9876543210";
	static FakeSim card;

	boolean javaCard;
	boolean corruptMac;
	String macKey = ZERO_KEY, pinKey = ZERO_KEY;
	String pin = "123456", puk = "11223344";
	int pinTries = 3;
	final Map<Integer, byte[]> files = new HashMap<>();
	final Map<Integer, java.security.Key> keys = new HashMap<>();
	final ByteArrayOutputStream chain = new ByteArrayOutputStream();
	int selected = -1;

	FakeSim(boolean javaCard) {
		this.javaCard = javaCard;
	}

	/**
	 * Installs the stand-in on Robolectric's phone: a smart-card service package (so Card tries OMAPI),
	 * an empty short-message store and the "icc" phonebook provider. The OMAPI service and the store's
	 * ISms come from the shadows, which the test names in its @Config.
	 */
	static void install(Application app) {
		PackageInfo service = new PackageInfo();
		service.packageName = "org.simalliance.openmobileapi.service";
		service.applicationInfo = new ApplicationInfo();
		service.applicationInfo.packageName = service.packageName;
		Shadows.shadowOf(app.getPackageManager()).installPackage(service);
		ShadowSmsStore.records.clear();
		AdnBook.contacts.clear();
		Robolectric.setupContentProvider(AdnBook.class, "icc");
	}

	/** Hands the fake service to android.se.omapi.SEService when it binds. */
	@Implements(ISecureElementService.Stub.class)
	public static class ShadowSeStub {
		@Implementation
		protected static ISecureElementService asInterface(IBinder binder) {
			return new ISecureElementService.Default() {
				public String[] getReaders() {
					return new String[] {"SIM1"};
				}

				public ISecureElementReader getReader(String name) {
					return new ISecureElementReader.Default() {
						public ISecureElementSession openSession() {
							return session();
						}
					};
				}
			};
		}
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	/** The SIM's short-message store (records: status byte, then the PDU): the card answers a complete command with segments of its own. */
	@Implements(ISms.Stub.class)
	public static class ShadowSmsStore {
		static final List<SmsRawData> records = new ArrayList<>();
		private static final ByteArrayOutputStream command = new ByteArrayOutputStream();

		@Implementation
		protected static ISms asInterface(IBinder binder) {
			return new ISms.Default() {
				public IBinder asBinder() {
					return new Binder(); // TelephonyManager keeps the service only when it can watch it
				}

				// The subscription and package are ignored, so every subscription shares one
				// store, unlike the platform, which writes to the SIM of the given subscription.
				public boolean copyMessageToIccEfForSubscriber(int subId, String pkg, int status, byte[] pdu, byte[] smsc) {
					try {
						store(status, concat(smsc, pdu));
						return true;
					} catch (Exception e) {
						return false;
					}
				}

				public List<SmsRawData> getAllMessagesFromIccEfForSubscriber(int subId, String pkg) {
					return new ArrayList<>(records);
				}

				public boolean updateMessageOnIccEfForSubscriber(int subId, String pkg, int index, int status, byte[] pdu) {
					// The pdu argument is ignored and the record is cut down to its status byte,
					// whereas the platform keeps the message bytes when it changes a record's
					// status.
					records.set(index - 1, new SmsRawData(new byte[] {(byte) status}));
					return true;
				}
			};
		}

		private static void store(int status, byte[] pdu) throws Exception {
			records.add(new SmsRawData(concat(new byte[] {(byte) status}, pdu)));
			ApduCommand segment = ConcatSmsParser.parseSegment(SmsMessage.createFromPdu(pdu, "3gpp"), "XX");
			command.write(segment.data, 4, segment.data.length - 4);
			if (segment.p3 == segment.p2) {
				byte[] answer = CardUtil.hexToBytes(card.process(CardUtil.bytesToHex(command.toByteArray())));
				command.reset();
				for (int i = 0, count = (answer.length + 139) / 140; i < count; i++) {
					byte[] part = Arrays.copyOfRange(answer, i * 140, Math.min(answer.length, i * 140 + 140));
					byte[] answerPdu = ConcatSmsParser.buildPdu(part, 2, count, i + 1, 0);
					records.add(new SmsRawData(concat(new byte[] {SmsManager.STATUS_ON_ICC_UNREAD}, answerPdu)));
				}
			}
		}
	}

	/** The SIM phonebook ("content://icc/adn"): the card answers a complete command with "#" contacts. */
	public static class AdnBook extends ContentProvider {
		static final List<String[]> contacts = new ArrayList<>();
		private final ByteArrayOutputStream command = new ByteArrayOutputStream();

		public boolean onCreate() {
			return true;
		}

		public Uri insert(Uri uri, ContentValues values) {
			String name = values.getAsString("tag"), number = values.getAsString("number");
			contacts.add(new String[] {name, number});
			for (int i = 0, length = Integer.parseInt(number.substring(5, 7)); i < length; i++) {
				command.write(name.charAt(i / 2) >> (i % 2 == 0 ? 8 : 0));
			}
			if (number.substring(1, 3).equals(number.substring(3, 5))) {
				try {
					byte[] answer = CardUtil.hexToBytes(card.process(CardUtil.bytesToHex(command.toByteArray()).substring(8)));
					command.reset();
					for (int i = 0, count = (answer.length + 11) / 12; i < count; i++) {
						byte[] part = Arrays.copyOfRange(answer, i * 12, Math.min(answer.length, i * 12 + 12));
						contacts.add(new String[] {CardUtil.bytesToChars(part), String.format("#2%02d%02d%02d", i + 1, count, part.length)});
					}
				} catch (Exception e) {
					return null;
				}
			}
			return uri.buildUpon().appendPath(String.valueOf(contacts.size())).build();
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Only name and number columns are given, while the platform's icc provider also
			// returns emails and _id.
			MatrixCursor cursor = new MatrixCursor(new String[] {"name", "number"});
			for (String[] contact : contacts) {
				cursor.addRow(contact);
			}
			return cursor;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Rows matching tag and number are removed and newTag and newNumber are ignored,
			// whereas the platform provider rewrites the matching record with the new values.
			return contacts.removeIf(c -> c[0].equals(values.getAsString("tag")) && c[1].equals(values.getAsString("number"))) ? 1 : 0;
		}

		public int delete(Uri uri, String selection, String[] args) {
			// Always 0, and nothing is removed, while the platform provider deletes the record
			// named in the selection.
			return 0;
		}

		public String getType(Uri uri) {
			return null;
		}
	}

	static ISecureElementSession session() {
		return new ISecureElementSession.Default() {
			public byte[] getAtr() {
				return CardUtil.hexToBytes("3B9F96801FC78031E073FE211B63");
			}

			// p2 is not used here, while the platform passes it into the SELECT command it sends
			// to open the channel.
			public ISecureElementChannel openLogicalChannel(byte[] aid, byte p2, ISecureElementListener l) {
				if (card == null || !AID.equals(CardUtil.bytesToHex(aid))) {
					return null;
				}
				return new ISecureElementChannel.Default() {
					public byte[] transmit(byte[] command) {
						try {
							return CardUtil.hexToBytes(card.process(CardUtil.bytesToHex(command)));
						} catch (Exception e) {
							return CardUtil.hexToBytes("6F00");
						}
					}
				};
			}
		};
	}

	String process(String apdu) throws Exception {
		if (apdu.startsWith("C0", 2) || apdu.startsWith("C1", 2)) {
			return "6985"; // nothing more to get
		}
		if (apdu.startsWith("91B055AA")) {
			String answer = javaCard ? "OTI-JCS-1-0007" : "OTI-SIM-1-0007";
			return CardUtil.bytesToHex(answer.getBytes()) + "9000";
		}
		if (apdu.startsWith("90FF0301")) {
			apdu = apdu.substring(16);
		}
		String ins = apdu.substring(2, 4), p1 = apdu.substring(4, 6), p2 = apdu.substring(6, 8);
		String data = apdu.length() > 10 ? apdu.substring(10) : "";
		String random = null;
		if (!javaCard && !data.isEmpty()) {
			random = data.substring(data.length() - 16, data.length() - 8);
			if (!mac(random, data.substring(0, data.length() - 16)).equals(data.substring(data.length() - 8))) {
				return "6988";
			}
			data = data.substring(0, data.length() - 16);
		}
		int id = data.length() >= 4 ? Integer.parseInt(data.substring(0, 4), 16) : -1;
		switch (ins) {
			case "20":
				if (p1.equals("01")) {
					return "63C" + pinTries;
				}
				return checkPin(random == null ? data : fields(pinBlock(random, data))[0], null);
			case "24":
			case "2C": { // change PIN; unlock it with the PUK
				String[] codes = fields(random == null ? data : pinBlock(random, data));
				if (ins.equals("24")) {
					return checkPin(codes[0], codes[1]);
				}
				if (!codes[0].equals(puk)) {
					return "6982";
				}
				pinTries = 3;
				pin = codes[1];
				return "9000";
			}
			case "A4":
				selected = id;
				return files.containsKey(id) ? "9000" : "6A82";
			case "E0":
				if (files.containsKey(id)) {
					return "6F88";
				}
				files.put(id, new byte[Integer.parseInt(data.substring(6, 10), 16)]);
				return "9000";
			case "04":
				return files.remove(id) != null ? "9000" : "6A82";
			case "B1": {
				byte[] file = files.get(Integer.parseInt(p1 + p2, 16));
				return file == null ? "6A82" : answer(p1 + p2 + "01" + CardUtil.shortToHex((short) file.length) + "000000");
			}
			case "B0": {
				int offset = Integer.parseInt(p1 + p2, 16);
				int length = Integer.parseInt(apdu.substring(8, 10), 16) - (javaCard ? 0 : 8);
				return answer(CardUtil.bytesToHex(Arrays.copyOfRange(files.get(selected), offset, offset + length)));
			}
			case "D6":
				System.arraycopy(CardUtil.hexToBytes(data), 0, files.get(selected), Integer.parseInt(p1 + p2, 16), data.length() / 2);
				return "9000";
			case "FB": {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
				generator.initialize(p1.equals("01") ? 1024 : 2048);
				KeyPair pair = generator.generateKeyPair();
				keys.put(id, pair.getPrivate());
				keys.put(Integer.parseInt(data.substring(4, 8), 16), pair.getPublic());
				return "9000";
			}
			case "F9":
			case "FC": {
				chain.write(CardUtil.hexToBytes(data));
				if (p2.equals("01") || p2.equals("02")) {
					return "9000";
				}
				byte[] all = chain.toByteArray();
				chain.reset();
				if (ins.equals("FC")) {
					return answer(CardUtil.bytesToHex(MessageDigest.getInstance(p1.equals("01") ? "SHA-1" : "SHA-256").digest(all)));
				}
				java.security.Key key = keys.get((all[0] & 0xff) << 8 | (all[1] & 0xff));
				Cipher rsa = Cipher.getInstance(p1.equals("01") ? "RSA/ECB/PKCS1Padding" : "RSA/ECB/NoPadding");
				rsa.init(Cipher.ENCRYPT_MODE, key);
				return answer(CardUtil.bytesToHex(rsa.doFinal(Arrays.copyOfRange(all, 2, all.length))));
			}
			case "D3": { // keyboard layout, encrypted with the caller's RSA modulus
				RSAPublicKeySpec caller = new RSAPublicKeySpec(new BigInteger(1, CardUtil.hexToBytes(data.substring(4))), BigInteger.valueOf(65537));
				Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(caller));
				return answer(CardUtil.bytesToHex(rsa.doFinal(CardUtil.hexToBytes("09080706050403020100"))));
			}
			case "FF": {
				String serial = CardUtil.bcdToPhoneNumber("88690012345678901234") + "0101";
				if (javaCard) {
					return serial + "9000";
				}
				String info = answer(CARD_MAC_KEY + CARD_PIN_KEY + serial);
				macKey = CARD_MAC_KEY;
				pinKey = CARD_PIN_KEY;
				return info;
			}
		}
		return "6D00";
	}

	/** The length-prefixed codes at the start of a PIN block. */
	private static String[] fields(String block) {
		String[] codes = new String[2];
		for (int i = 0, at = 0; i < 2 && at < block.length() && !block.startsWith("FF", at); i++) {
			int length = Integer.parseInt(block.substring(at, at + 2), 16) * 2;
			codes[i] = block.substring(at + 2, at + 2 + length);
			at += 2 + length;
		}
		return codes;
	}

	private String checkPin(String given, String fresh) {
		if (!given.equals(pin)) {
			return "63C" + --pinTries;
		}
		pinTries = 3;
		if (fresh != null) {
			pin = fresh;
		}
		return "9000";
	}

	/** Data, then (secure messaging) a random 4 bytes and the MAC under them, each 248 bytes so, then 9000. */
	private String answer(String data) throws Exception {
		if (javaCard) {
			return data + "9000";
		}
		StringBuilder blocks = new StringBuilder();
		for (int at = 0; at == 0 || at < data.length(); at += 2 * 248) {
			String block = data.substring(at, Math.min(data.length(), at + 2 * 248));
			String random = "1A2B3C4D";
			blocks.append(block).append(random).append(corruptMac ? "00000000" : mac(random, block));
		}
		return blocks + "9000";
	}

	/** The session key for a random 4 bytes: 3DES(key, 00000000 random, then its complement). */
	private static byte[] sessionKey(String key, String random) throws Exception {
		long block = Long.parseLong(random, 16);
		return tripleDes(Cipher.ENCRYPT_MODE, key, CardUtil.hexToBytes(String.format("%016X%016X", block, ~block)));
	}

	private static byte[] tripleDes(int mode, String key, byte[] input) throws Exception {
		Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		cipher.init(mode, new SecretKeySpec(CardUtil.hexToBytes(key + key.substring(0, 16)), "DESede"));
		return cipher.doFinal(input);
	}

	/** Retail-free MAC: DES-CBC under the session key's first half over the data padded 80 00..; first 4 bytes of the last block. */
	String mac(String random, String data) throws Exception {
		byte[] padded = CardUtil.hexToBytes(data + "80" + "00000000000000".substring(0, (7 - (data.length() / 2) % 8) * 2));
		Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
		des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(sessionKey(macKey, random), 8), "DES"), new IvParameterSpec(new byte[8]));
		byte[] out = des.doFinal(padded);
		return CardUtil.bytesToHex(Arrays.copyOfRange(out, out.length - 8, out.length - 4));
	}

	/** A PIN block decrypted: 3DES under 3DES(pinKey, random block). */
	private String pinBlock(String random, String block) throws Exception {
		return CardUtil.bytesToHex(tripleDes(Cipher.DECRYPT_MODE, CardUtil.bytesToHex(sessionKey(pinKey, random)), CardUtil.hexToBytes(block)));
	}
}
