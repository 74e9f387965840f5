/*
 * Checks the SDK's in-place byte encryption. Encrypting with one key and decrypting with the same
 * key restores the bytes, and a key shorter than the configured size is zero-filled to 32 bytes.
 * With no key set, both calls leave the data unchanged, and a length past the array throws.
 */
package jp.co.jalnedor.planetarcade.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class PlanetArcadeSDKUtilTest {
	/**
	 * The repeated letters let the test see that equal plain bytes at different positions encrypt
	 * differently.
	 */
	private static final byte[] PLAIN = "aaaa save data aaaa".getBytes(StandardCharsets.UTF_8);

	private static byte[] encrypt(String key) {
		PlanetArcadeSDKUtil util = new PlanetArcadeSDKUtil();
		util.setEncryptionKey(key.getBytes(StandardCharsets.UTF_8));
		byte[] data = PLAIN.clone();
		// Works in place on the first length bytes of the array.
		util.encryptData(data, data.length);
		return data;
	}

	@Test
	public void decryptRestoresWhatWasEncrypted() {
		byte[] data = encrypt("key-one");
		assertFalse(Arrays.equals(PLAIN, data));
		// Equal plain bytes do not encrypt alike.
		assertFalse(data[0] == data[1]);
		assertFalse(Arrays.equals(encrypt("key-two"), data));

		PlanetArcadeSDKUtil util = new PlanetArcadeSDKUtil();
		util.setEncryptionKey("key-one".getBytes(StandardCharsets.UTF_8));
		util.decryptData(data, data.length);
		assertArrayEquals(PLAIN, data);
	}

	@Test
	public void dataIsLeftAloneWithoutAKey() {
		PlanetArcadeSDKUtil util = new PlanetArcadeSDKUtil();
		byte[] data = PLAIN.clone();
		util.encryptData(data, data.length);
		util.decryptData(data, data.length);
		assertArrayEquals(PLAIN, data);
	}

	@Test
	public void keyIsZeroFilledToTheConfiguredSize() {
		PlanetArcadeSDKUtil util = new PlanetArcadeSDKUtil();
		util.setEncryptionKey(new byte[] { 1, 2, 3 });
		byte[] expected = new byte[util.getEncryptionKey().length];
		expected[0] = 1;
		expected[1] = 2;
		expected[2] = 3;
		assertArrayEquals(expected, util.getEncryptionKey());
		// A 3-byte key becomes 32 bytes, the last 29 of them zero.
		assertEquals(32, expected.length);
	}

	@Test
	public void lengthPastTheArrayThrows() {
		PlanetArcadeSDKUtil util = new PlanetArcadeSDKUtil();
		util.setEncryptionKey(new byte[] { 1 });
		byte[] data = PLAIN.clone();
		assertThrows(ArrayIndexOutOfBoundsException.class,
				() -> util.encryptData(data, data.length + 1));
		// The too-long length must fail before any byte changes, so the array still equals the
		// plain text.
		assertArrayEquals(PLAIN, data);
	}
}
