/*
 * Checks two PIN block builders against fixed hex values and against the error codes their setters
 * and builders raise. PinBlock builds a PIN field and XORs it with an account-number field.
 * PinBlock2 turns one PIN and PAN into one of five outputs, picked by a format number from
 * FORMAT_0 to FORMAT_4. Error codes are read through TestKeys.code.
 */
package com.valravel.webpin.cipher;

import static com.valravel.webpin.TestKeys.code;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class PinBlockTest {
	private static final HexFormat HEX = HexFormat.of().withUpperCase();

	@Test
	void isoFormatZeroBlock() throws Exception {
		PinBlock block = new PinBlock();
		block.setPin("1234");
		block.setAccountNumber("111111111111");
		// The PIN field is 0, then the digit count 4, then the digits, then F fill up to 16 hex
		// digits.
		assertEquals("041234FFFFFFFFFF", HEX.formatHex(block.toPinField()));
		// Past the fourth digit of a four-digit PIN, the digit reported is the F fill.
		assertEquals('F', block.pinDigitAt(4));
		// Worked: the account field is 0000 followed by the twelve digits, so 041234FFFFFFFFFF XOR
		// 0000111111111111 gives 041225EEEEEEEEEE.
		assertEquals("041225EEEEEEEEEE", HEX.formatHex(block.buildPinBlock()));
		block.setAccountNumber("1111");
		// A four-digit account number is right-aligned in zeros, so only the last two bytes
		// change, because FF XOR 11 is EE.
		assertEquals("041234FFFFFFEEEE", HEX.formatHex(block.buildPinBlock()));
		block.clear();
		// After clear, the length nibble is 0 and every digit position holds the F fill.
		assertEquals("00FFFFFFFFFFFFFF", HEX.formatHex(block.toPinField()));
	}

	@Test
	void isoFormatZeroErrors() {
		PinBlock block = new PinBlock();
		// PIN errors are code 11: null, a non-digit, or a length of 3 or 13. The four-digit PIN
		// above is accepted.
		assertEquals(11, code(() -> block.setPin(null)));
		assertEquals(11, code(() -> block.setPin("123")));
		assertEquals(11, code(() -> block.setPin("1234567890123")));
		assertEquals(11, code(() -> block.setPin("12a4")));
		// Account-number errors are code 12: null, thirteen digits or a non-digit. Twelve and four
		// digits pass above.
		assertEquals(12, code(() -> block.setAccountNumber(null)));
		assertEquals(12, code(() -> block.setAccountNumber("1234567890123")));
		assertEquals(12, code(() -> block.setAccountNumber("12345678901a")));
	}

	@Test
	void pinBlockFormats() throws Exception {
		String pan = "4111111111111111";
		PinBlock2 block = new PinBlock2();
		block.setPin("1234");
		byte[] pin = HEX.parseHex("0000000000001234");
		String md5 = "5910F4EA0062A0E29AFD3DCCC741E3CE";
		String sha1 = "68BFB396F35AF3876FC509665B3DC23A0930AAB1";
		// Format 0 gives the PAN itself and 1 the 16-byte md5 value. Formats 2 and 3 give the md5
		// and sha1 values with the PIN bytes XORed into their last 8 bytes. Format 4 gives the PAN
		// followed by FFFF.
		String[] expected = { pan, md5, xorTail(md5, pin), xorTail(sha1, pin), pan + "FFFF" };
		for (int format = PinBlock2.FORMAT_0; format <= PinBlock2.FORMAT_4; format++) {
			block.setPan(pan);
			assertEquals(expected[format], HEX.formatHex(block.getPinBlock(format)));
		}
		// Under format 0, a six-digit PAN is F-filled on the right to 16 hex digits.
		block.setPan("123456");
		assertEquals("123456FFFFFFFFFF", HEX.formatHex(block.getPinBlock(PinBlock2.FORMAT_0)));
		block.reset();
		// After reset, format 1 yields a different 16-byte value, so that format depends on state
		// that reset clears.
		assertEquals("D41D8CD98F00B204E9800998ECF8427E", HEX.formatHex(block.getPinBlock(PinBlock2.FORMAT_1)));
	}

	/**
	 * XORs the 8 PIN bytes into the last 8 bytes of a hex digest of any length, 16 or 20 bytes
	 * here.
	 */
	private static String xorTail(String digest, byte[] pin) {
		byte[] bytes = HEX.parseHex(digest);
		for (int i = 0; i < 8; i++) {
			bytes[bytes.length - 8 + i] ^= pin[i];
		}
		return HEX.formatHex(bytes);
	}

	@Test
	void pinBlockFormatErrors() throws Exception {
		PinBlock2 block = new PinBlock2();
		assertEquals(12, code(() -> block.setPin(null)));
		assertEquals(12, code(() -> block.setPin("1234567890123")));
		assertEquals(12, code(() -> block.setPin("12a4")));
		// PinBlock2 swaps the codes of PinBlock: PIN errors are 12 and PAN errors are 11. A
		// five-digit PAN is refused, while six digits pass.
		assertEquals(11, code(() -> block.setPan(null)));
		assertEquals(11, code(() -> block.setPan("12345")));
		block.setPin("1234");
		// setPan accepts 17 and 21 digits, and getPinBlock then refuses them per format with code
		// 11.
		block.setPan("12345678901234567");
		assertEquals(11, code(() -> block.getPinBlock(PinBlock2.FORMAT_0)));
		block.setPan("123456789012345678901");
		assertEquals(11, code(() -> block.getPinBlock(PinBlock2.FORMAT_4)));
		// Only format numbers 0 to 4 are valid, and 5 or -1 give code 43.
		assertEquals(43, code(() -> block.getPinBlock(5)));
		assertEquals(43, code(() -> block.getPinBlock(-1)));
	}
}
