/*
 * Runs the demo programs' main methods with standard output captured, and checks what they print
 * against results computed here with the JDK's DESede cipher, a fixed JSON text and serial numbers
 * built from a prefix and a time. run swaps System.out for a UTF-8 buffer and restores the old
 * stream in a finally block, so a throwing main still leaves later output working. The two hex
 * helpers and key24 build the inputs that both cipher checks share.
 */
package com.alrilor.example.x8.hangzhou.citizencard.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;



public class PlainMainsTest {
	/**
	 * A 16-byte double-length key in hex; key24 widens it to the 24-byte form DESede needs.
	 */
	private static final String KEY = "47454D5850524553534F53414D504C45";

	private static String run(ThrowingMain main) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			main.run();
		} finally {
			System.setOut(out);
		}
		// trim drops the line break that println adds after the printed value.
		return buf.toString("UTF-8").trim();
	}

	private interface ThrowingMain {
		void run() throws Exception;
	}

	private static byte[] hex(String s) {
		// The leading "10" keeps leading zero bytes and stops BigInteger adding a sign byte; that
		// extra byte is cut off next. For "00FF" the number is 0x1000FF, its bytes are 10 00 FF,
		// and 00 FF is returned.
		byte[] b = new BigInteger("10" + s, 16).toByteArray();
		return Arrays.copyOfRange(b, 1, b.length);
	}

	private static String hex(byte[] b) {
		// The width is two digits per byte, so leading zero bytes still print as 00; signum 1
		// reads the bytes as unsigned.
		return String.format("%0" + b.length * 2 + "X", new BigInteger(1, b));
	}

	private static byte[] key24() {
		byte[] k = hex(KEY);
		// Copies the 16 bytes into a 24-byte array, then repeats the first 8 at offset 16, giving
		// the K1 K2 K1 layout of a double-length 3DES key.
		byte[] k24 = Arrays.copyOf(k, 24);
		System.arraycopy(k, 0, k24, 16, 8);
		return k24;
	}

	@org.junit.Test
	public void desMainPrints3DesCbcOfItsData() throws Exception {
		Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
		// CBC with a zero IV and no padding, so the input must be a whole number of 8-byte blocks;
		// the 32-byte data below is four blocks.
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key24(), "DESede"), new IvParameterSpec(new byte[8]));
		String expected = hex(c.doFinal(hex("E3F1A03BB3879FCCE99936E37C70B654943E0CEA81015A9D8D509B5DF1F10968")));
		assertEquals(expected, run(() -> DesAlgorithm.main(new String[0])));
	}

	@org.junit.Test
	public void macMainPrintsFullMacOfItsData() throws Exception {
		// FULLMAC: 3DES-CBC over the 80-padded data, last block taken
		Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key24(), "DESede"), new IvParameterSpec(new byte[8]));
		byte[] all = c.doFinal(hex("00000000000000008000000000000000"));
		assertEquals(hex(Arrays.copyOfRange(all, 8, 16)), run(() -> MacAlgorithm.main(new String[0])));
	}

	@org.junit.Test
	public void jsonMainPrintsItsObject() throws Exception {
		assertEquals("{\"name\":\"demo_user\"}", run(() -> com.alrilor.example.x8.hangzhou.citizencard.test.Test.main(new String[0])));
	}

	@org.junit.Test
	public void serialNumbersCountUpPerPrefixAndTime() throws Exception {
		Date date = new Date(0);
		String first = SerialNumber.newInstance("P", date).toString();
		// Fourteen digits of date and time, then a four-digit counter that starts at 0001.
		assertTrue(first.matches("P\\d{14}0001"));
		// The same prefix and time give the next counter, so only the last four digits change.
		assertEquals(first.replace("0001", "0002"), SerialNumber.newInstance("P", date).toString());
		// Counters are kept per prefix, so a new prefix at the same time starts again at 0001.
		assertTrue(SerialNumber.newInstance("Q", date).toString().endsWith("0001"));
		// a serial handed out keeps its number when the next one is made
		SerialNumber serial = SerialNumber.newInstance("R", date);
		SerialNumber.newInstance("R", date);
		assertTrue(serial.toString().endsWith("0001"));
		// the hour is on the 24-hour clock, and only the current second's counters are kept
		Calendar afternoon = Calendar.getInstance();
		afternoon.set(2025, Calendar.MARCH, 1, 13, 5, 9);
		assertTrue(SerialNumber.newInstance("P", afternoon.getTime()).toString().startsWith("P20250301130509"));
		// Reads the private static map by reflection, so renaming that field breaks this test.
		Field map = SerialNumber.class.getDeclaredField("map");
		map.setAccessible(true);
		assertEquals(1, ((Map<?, ?>) map.get(null)).size());
	}
}
