/*
 * Runs util/Crypto round trips on the host JVM, both on byte streams and on hex strings. Separate
 * Crypto instances built from the same key string must decrypt each other's output, and a
 * different key must not give back the clear text.
 */
package com.fennetro.wmt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.fennetro.wmt.util.Crypto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** util/Crypto on the host, through the stand-in of the platform's "Crypto" provider. */
@RunWith(RobolectricTestRunner.class)
public class CryptoTest {

	@Test
	public void aFileEncryptsAndDecryptsBackAndOnlyWithItsKey() throws Exception {
		byte[] clear = new byte[5000];
		// The 5000 bytes hold a repeating pattern of i × 31 cut to a byte, so the data is neither
		// empty nor constant.
		for (int i = 0; i < clear.length; i++) {
			clear[i] = (byte) (i * 31);
		}
		ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
		new Crypto("a key").encrypt(new ByteArrayInputStream(clear), encrypted);
		// Only the first 5000 bytes are compared, because the encrypted stream may be longer than
		// the clear data.
		assertFalse(Arrays.equals(clear, Arrays.copyOf(encrypted.toByteArray(), clear.length)));

		ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
		new Crypto("a key").decrypt(new ByteArrayInputStream(encrypted.toByteArray()), decrypted);
		assertArrayEquals(clear, decrypted.toByteArray());

		// The encrypting and decrypting objects are built separately, so the result must depend
		// only on the key string.
		assertEquals("text", new Crypto("k").decryptToString(new Crypto("k").encryptToHexString("text")));
		try {
			// Under the wrong key, the test accepts either a decryption that differs from the
			// original or an exception.
			assertFalse("text".equals(new Crypto("other").decryptToString(new Crypto("k").encryptToHexString("text"))));
		} catch (Exception refused) {
			// a wrong key usually fails the padding check
		}
	}
}
