// Stand-in for the "Crypto" security provider that older Android platforms supplied and the SDK 35
// host lacks. It serves SHA1PRNG by handing on to the JDK's own SHA1PRNG, which, seeded before its
// first use, gives the same bytes for the same seed. Installed from stubs/crypto.security, as the
// platform would install it, not by the app.
package platform.crypto;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

public final class CryptoProvider extends Provider {
	private static final long serialVersionUID = 1L;

	public CryptoProvider() {
		super("Crypto", "1.0", "SHA1PRNG handed on to the JDK");
		put("SecureRandom.SHA1PRNG", Sha1Prng.class.getName());
	}

	public static final class Sha1Prng extends SecureRandomSpi {
		private static final long serialVersionUID = 1L;
		private final SecureRandom mRandom;

		public Sha1Prng() throws NoSuchAlgorithmException, NoSuchProviderException {
			mRandom = SecureRandom.getInstance("SHA1PRNG", "SUN");
		}

		@Override
		protected void engineSetSeed(byte[] seed) {
			mRandom.setSeed(seed);
		}

		@Override
		protected void engineNextBytes(byte[] bytes) {
			mRandom.nextBytes(bytes);
		}

		@Override
		protected byte[] engineGenerateSeed(int numBytes) {
			return mRandom.generateSeed(numBytes);
		}
	}
}
