/*
 * Exercises Card as a caller would, with FakeSim shadows answering behind the platform's secure
 * element and SMS store. Each test sets FakeSim.card, opens the service, waits on the main looper
 * for the supported callback, and mostly loads session keys through GetCardInfo before issuing
 * PIN, file, crypto or raw APDU calls. The permissions granted, and whether the smart-card service
 * package exists, decide which transport Card picks, as getOtiType reports. Static state is reset
 * in @Before because it outlives each test.
 */
package com.lanbemex.sms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.telephony.SmsMessage;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Card's jobs as a caller runs them, against the SIM applet stand-in (stubs/sim FakeSim) behind the platform's OMAPI. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FakeSim.ShadowSeStub.class, FakeSim.ShadowSmsStore.class})
public class CardTest {
	private final Application app = RuntimeEnvironment.getApplication();
	// The serial GetCardInfo is expected to return as its second element.
	private static final String SERIAL = "886900123456789012340101";

	@Before
	public void phoneWithSmartCardService() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		FakeSim.install(app);
		// static: an earlier test's card (ATR, Java card) turns these off for the process
		OtiManager.enableSms = OtiManager.enableAdn = OtiManager.enableAdnExt = true;
		// secureChannelEnabled is a private static field, so it is set through reflection in each
		// test to undo changes made by an earlier one.
		Field secure = Card.class.getDeclaredField("secureChannelEnabled");
		secure.setAccessible(true);
		secure.setBoolean(null, true);
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 500 rounds of 10 ms (about 5 s) idling the main looper, where Card posts its
		// callbacks; unlike a plain poll, a timeout fails the test.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	private Boolean openService(Card card, FakeSim sim) throws InterruptedException {
		// The shadows read this static field, so it must be set before the service opens.
		FakeSim.card = sim;
		final Boolean[] supported = {null};
		// null in supported means the callback has not fired yet; the callback sets it to true or
		// false.
		card.OpenSEService(app, "A0000000185047", "123456", 1, s -> supported[0] = s);
		await(() -> supported[0] != null);
		return supported[0];
	}

	/** An opened card with its session keys loaded, as a caller starts. */
	private Card open(FakeSim sim) throws Exception {
		Card card = new Card();
		assertTrue(openService(card, sim));
		assertArrayEquals(new String[] {"0", SERIAL}, card.GetCardInfo());
		return card;
	}

	// Hex of bytes 0, 1, 2, … cast to byte, so values wrap after 255; for example, hex(3) is
	// "000102" and hex(300) is 600 characters.
	private static String hex(int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(CardUtil.byteToHex((byte) i));
		}
		return sb.toString().toUpperCase();
	}

	/** J5: the secure element opens over OMAPI (high speed 1); with no applet every path fails. */
	@Test
	public void opensSecureElement() throws Exception {
		Card card = new Card();
		// The false argument picks a non-Java card; cardInfoAndRawApdu passes true for a Java
		// card.
		assertTrue(openService(card, new FakeSim(false)));
		assertEquals(Card.OTI_TYPE_HIGH_SPEED_1, card.getOtiType());
		// With no card set, opening still answers, with FALSE rather than never calling back.
		assertEquals(Boolean.FALSE, openService(new Card(), null));
	}

	/** J6: PIN verify, try count, change, unlock with the PUK, keyboard images, under secure messaging. */
	@Test
	public void pinAndPuk() throws Exception {
		Card card = open(new FakeSim(false));
		// A wrong PIN returns "2", and after a correct verify the try count reads "3", so success
		// resets the counter.
		assertEquals("2", card.VerifyPIN(1, "000000"));
		assertEquals("0", card.VerifyPIN(1, "123456"));
		assertEquals("3", card.GetPINTryCount(1));
		assertEquals("0", card.ChangePIN(1, "123456", "654321"));
		assertEquals("0", card.VerifyPIN(1, "654321"));
		// Unlocking with the PUK also sets the new PIN, which the next verify uses.
		assertEquals("0", card.UnlockPIN(1, "11223344", "111111"));
		assertEquals("0", card.VerifyPIN(1, "111111"));
		String[] keys = card.GetKeyBoardImages(Card.PATTERN_DIGIT);
		assertEquals(10, keys.length);
		assertNotNull(keys[9]);
	}

	/** J7: create, write and read across chunks, file info, delete. */
	@Test
	public void cardFiles() throws Exception {
		Card card = open(new FakeSim(false));
		String data = hex(300);
		assertEquals("0", card.CreateFile(0x1001, Card.FILE_TYPE_BINARY, 300, Card.ACC_ALWAYS, Card.ACC_PIN1_ALLOW, Card.ACC_NEVER));
		// A second create with the same id fails with RES_FILE_EXIST even with different access
		// rights.
		assertEquals(Card.RES_FILE_EXIST, card.CreateFile(0x1001, Card.FILE_TYPE_BINARY, 300, Card.ACC_ALWAYS, Card.ACC_ALWAYS, Card.ACC_ALWAYS));
		assertEquals("0", card.WriteFile(0x1001, 0, data));
		assertArrayEquals(new String[] {"0", data}, card.ReadFile(0x1001, 0, 300));
		// The info string holds the file id 1001 and the size 012C, which is 300 in hex.
		assertArrayEquals(new String[] {"0", "100101012C000000"}, card.GetFileInfo(0x1001));
		assertEquals("0", card.DeleteFile(0x1001));
		// Selecting the deleted file returns RES_FILE_NOT_EXIST.
		assertEquals(Card.RES_FILE_NOT_EXIST, card.SelectFile(0x1001));
	}

	/** J8: on-card hash (chained), RSA key pair, private-key signature opened with the public key. */
	@Test
	public void onCardCrypto() throws Exception {
		Card card = open(new FakeSim(false));
		String data = hex(300);
		// The expected digest is computed locally over the same bytes the card hashes.
		String sha256 = CardUtil.bytesToHex(MessageDigest.getInstance("SHA-256").digest(CardUtil.hexToBytes(data)));
		assertArrayEquals(new String[] {"0", sha256}, card.SHA256Calc(data));
		assertEquals("0", card.GenRSAKeyPair(Card.RSA_BITS_1024, 0x2001, 0x2002));
		String[] signature = card.RSAPriKeyCalc(sha256, Card.RSA_HASH_SHA256, 0x2001);
		assertEquals("0", signature[0]);
		String[] block = card.RSAPubKeyCalc(signature[1], 0x2002);
		// The public-key operation undoes the signature, exposing the PKCS #1 v1.5 block: 00 01,
		// FF padding, then the SHA-256 DigestInfo header followed by the hash.
		assertTrue(block[1].startsWith("0001FFFF"));
		assertTrue(block[1].endsWith("3031300D060960864801650304020105000420" + sha256));
	}

	/**
	 * The README's example: card info, PIN, a card file, then a 2048-bit key pair and its signature, whose
	 * answer comes in two blocks with a MAC each; the card's public key opens it.
	 */
	@Test
	public void readmeExampleSignsWithA2048BitKey() throws Exception {
		FakeSim.card = new FakeSim(false);
		String sha256Hex = CardUtil.bytesToHex(MessageDigest.getInstance("SHA-256").digest("hello".getBytes()));
		String[][] results = new String[5][];
		// An array so that the callback lambda can publish the thread it starts.
		Thread[] worker = {null};
		Card card = new Card();
		card.OpenSEService(app, "A000000018475041432D31", "123456", 1, supported -> {
			// If the card is unsupported, no worker is created and the await below times out and
			// fails.
			if (!supported) return;
			// The card calls run on their own thread, so the main looper stays free for await to
			// idle while they run.
			worker[0] = new Thread(() -> {
				results[0] = card.GetCardInfo();
				results[1] = new String[] {card.VerifyPIN(1, "123456")};
				card.CreateFile(0x1001, Card.FILE_TYPE_BINARY, 16, Card.ACC_ALWAYS, Card.ACC_PIN1_ALLOW, Card.ACC_NEVER);
				card.WriteFile(0x1001, 0, "00112233445566778899AABBCCDDEEFF");
				results[2] = card.ReadFile(0x1001, 0, 16);
				card.GenRSAKeyPair(Card.RSA_BITS_2048, 0x2001, 0x2002);
				results[3] = card.RSAPriKeyCalc(sha256Hex, Card.RSA_HASH_SHA256, 0x2001);
				results[4] = card.RSAPubKeyCalc(results[3][1], 0x2002);
				card.CloseSEService();
			});
			worker[0].start();
		});
		await(() -> worker[0] != null && !worker[0].isAlive());
		assertArrayEquals(new String[] {"0", SERIAL}, results[0]);
		assertArrayEquals(new String[] {"0"}, results[1]);
		assertArrayEquals(new String[] {"0", "00112233445566778899AABBCCDDEEFF"}, results[2]);
		assertEquals("0", results[3][0]);
		// 512 hex characters are 256 bytes, which is 2048 bits, the full modulus length.
		assertEquals(512, results[3][1].length());
		assertTrue(results[4][1].startsWith("0001FFFF"));
		assertTrue(results[4][1].endsWith("3031300D060960864801650304020105000420" + sha256Hex));
	}

	/** J9: a Java card takes raw APDUs; once the service is closed nothing answers. */
	@Test
	public void cardInfoAndRawApdu() throws Exception {
		Card card = open(new FakeSim(true));
		// SendAPDU accepts spaces inside the hex; the Java card answers with the SHA-256 of "abc"
		// (616263) followed by status 9000.
		assertEquals(CardUtil.bytesToHex(MessageDigest.getInstance("SHA-256").digest("abc".getBytes())) + "9000",
				card.SendAPDU("80 FC 02 00 03 616263"));
		card.CloseSEService();
		// After CloseSEService, the same command without spaces gets null.
		assertNull(card.SendAPDU("80FC020003616263"));
	}

	/** A card reached with no smart-card service and no carrier privileges, over a low-speed path. */
	private Card openLowSpeed(String... permissions) throws Exception {
		// Removing the smart-card service package leaves only low-speed paths, and the granted
		// permissions decide which one.
		shadowOf(app.getPackageManager()).removePackage("org.simalliance.openmobileapi.service");
		shadowOf(app).grantPermissions(permissions);
		return open(new FakeSim(false));
	}

	/** J10: APDUs as segments in the SIM's short-message store, commands and answers longer than one. */
	@Test
	public void overSmsStore() throws Exception {
		Card card = openLowSpeed(Manifest.permission.READ_SMS, "android.permission.WRITE_SMS",
				Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS);
		assertEquals(Card.OTI_TYPE_LOW_SPEED_1, card.getOtiType());
		assertEquals("0", card.VerifyPIN(1, "123456"));
		// 200 bytes is more than one segment, so both the command and the answer are split and
		// joined.
		String data = hex(200);
		assertEquals("0", card.CreateFile(0x1003, Card.FILE_TYPE_BINARY, 200, Card.ACC_ALWAYS, Card.ACC_ALWAYS, Card.ACC_ALWAYS));
		assertEquals("0", card.WriteFile(0x1003, 0, data));
		assertArrayEquals(new String[] {"0", data}, card.ReadFile(0x1003, 0, 200));
	}

	/** APDUs as contacts in the SIM phonebook (ADN, then ADN ext); the records are emptied after each exchange. */
	@Test
	public void overSimPhonebook() throws Exception {
		Card card = openLowSpeed(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS,
				Manifest.permission.WRITE_CONTACTS);
		assertEquals(Card.OTI_TYPE_LOW_SPEED_2_1, card.getOtiType());
		assertEquals("2", card.VerifyPIN(1, "000000"));
		assertEquals("0", card.VerifyPIN(1, "123456"));
		// The phonebook is emptied after each exchange, so no APDU contacts remain.
		assertTrue(FakeSim.AdnBook.contacts.isEmpty());
		Card ext = new Card();
		ext.setADNUsed(false); // the extended phonebook path is still tried
		assertTrue(openService(ext, new FakeSim(false)));
		assertEquals(Card.OTI_TYPE_LOW_SPEED_2_2, ext.getOtiType());
	}

	/** Session keys come with the card info: before, commands fail the card's MAC check; a bad answer MAC is refused. */
	@Test
	public void secureMessaging() throws Exception {
		FakeSim sim = new FakeSim(false);
		// With card keys set, the card checks MACs under keys that Card only gets from
		// GetCardInfo.
		sim.macKey = FakeSim.CARD_MAC_KEY;
		sim.pinKey = FakeSim.CARD_PIN_KEY;
		Card card = new Card();
		assertTrue(openService(card, sim));
		// Before GetCardInfo, the command's MAC fails the card's check and returns RES_WRONG_MAC.
		assertEquals(Card.RES_WRONG_MAC, card.VerifyPIN(1, "123456"));
		assertArrayEquals(new String[] {"0", SERIAL}, card.GetCardInfo());
		assertEquals("0", card.VerifyPIN(1, "123456"));
		assertEquals("0", card.CreateFile(0x1002, Card.FILE_TYPE_BINARY, 16, Card.ACC_ALWAYS, Card.ACC_ALWAYS, Card.ACC_ALWAYS));
		sim.corruptMac = true;
		// A bad answer MAC gives RES_IO_FAILED with no data instead of returning the unchecked
		// bytes.
		assertArrayEquals(new String[] {Card.RES_IO_FAILED, null}, card.ReadFile(0x1002, 0, 16));
	}

	private static SmsMessage segment(String data, int count, int index) {
		return SmsMessage.createFromPdu(ConcatSmsParser.buildPdu(CardUtil.hexToBytes(data), 2, count, index, 0), "3gpp");
	}

	/** SMS segments: header fields up to December 31 parse back, command segments are skipped, joining stops at the last. */
	@Test
	public void smsSegmentRules() throws Exception {
		// The header values 1, 12 and 31, given in decimal, parse back as 0x01, 0x12 and 0x31,
		// each decimal digit becoming a hex digit.
		ApduCommand parsed = ConcatSmsParser.parseSegment(SmsMessage.createFromPdu(
				ConcatSmsParser.buildPdu(CardUtil.hexToBytes("0102"), 1, 12, 31, 0), "3gpp"), "FF");
		assertArrayEquals(new int[] {0x01, 0x12, 0x31}, new int[] {parsed.p1, parsed.p2, parsed.p3});
		assertArrayEquals(new byte[] {1, 2}, parsed.data);
		// A segment whose data starts with the given command prefix is skipped, so null comes
		// back.
		assertNull(ConcatSmsParser.parseSegment(segment("FF123456", 1, 1), "FF123456"));
		// The prefixed command segment is skipped, parts 1 and 2 of the two-part answer give
		// AABBCCDD, and the trailing EE is never reached.
		assertEquals("AABBCCDD", CardUtil.bytesToHex(ConcatSmsParser.joinSegments(java.util.Arrays.asList(
				segment("FF12345600", 1, 1), segment("AABB", 2, 1), segment("CCDD", 2, 2), segment("EE", 1, 1)), "FF123456")));
		// Ten 7-bit characters make 70 bits, which need 9 bytes (18 hex digits).
		assertEquals("E8329BFD4697D9EC37", CardUtil.bytesToHex(ConcatSmsParser.pack7BitDefault("hellohello".getBytes())));
	}

	/** Hex and BCD helpers the APDUs and card info are built with. */
	@Test
	public void hexAndBcdRules() {
		// An odd-length string cannot make whole bytes, so hexToBytes returns null.
		assertNull(CardUtil.hexToBytes("ABC"));
		assertEquals("AB01", CardUtil.bytesToHex(CardUtil.hexToBytes("ab01")));
		// 12 in BCD with the digits swapped: the low digit 2 goes in the high nibble, giving 0x21.
		assertEquals(0x21, CardUtil.toBcd((byte) 12));
		assertEquals(12, CardUtil.fromBcd(CardUtil.swapNibbles(CardUtil.toBcd((byte) 12))));
		// Each byte's digit pair is swapped: 88 96 00 21 becomes 88 69 00 12.
		assertEquals("88690012", CardUtil.bcdToPhoneNumber("88960021"));
		// FF, then the six given hex digits, then the data byte; this is the same prefix shape
		// that smsSegmentRules skips.
		assertEquals("FF12345600", CardUtil.bytesToHex(CardUtil.buildWrappedApdu("123456", new byte[1])));
	}
}
