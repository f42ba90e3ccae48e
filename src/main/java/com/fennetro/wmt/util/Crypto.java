/*
 * Encrypts and decrypts byte arrays, strings, hex strings and streams with AES in ECB mode with
 * PKCS5 padding. Every operation builds a fresh Cipher in initCipher: it seeds a SHA1PRNG
 * SecureRandom with mKey and lets a 128-bit AES KeyGenerator draw the key from it. mKey is the
 * only state shared between calls. Strings go through getBytes and new String with the platform
 * default charset, and hex forms go through Bytes.
 */
package com.fennetro.wmt.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class Crypto
{
  private static final String LOG_TAG = "crypt";
	/**
   * seed from which the cipher key is derived
   */
  private byte[] mKey;

  /**
   * constructor
   * @param key
   */
  public Crypto(byte[] key)
  {
  	// Cloned so that later changes to the caller's array don't alter the seed.
  	mKey = key.clone();
  }

  public Crypto(String key) {
  	this(key.getBytes());
  }

  public byte[] encrypt(byte[] clearBytes) throws Exception 
  {
    return cipher(Cipher.ENCRYPT_MODE, clearBytes);
  }
  
  public byte[] encrypt(String clearText) throws Exception 
  {
  	return encrypt(clearText.getBytes());
  }
  
  public String encryptToHexString(byte[] clearBytes) throws Exception {
  	return Bytes.toHexString(encrypt(clearBytes));
  }
  
  public String encryptToHexString(String clearText) throws Exception {
  	return Bytes.toHexString(encrypt(clearText));
  }
  
  public byte[] decrypt(byte[] encryptedBytes) throws Exception 
  {
    return cipher(Cipher.DECRYPT_MODE, encryptedBytes);
  }
  
  public byte[] decrypt(String encryptedHexString) throws Exception 
  {
  	return decrypt(Bytes.toBytes(encryptedHexString));
  }

  public String decryptToString(byte[] encryptedBytes) throws Exception {
  	return new String(decrypt(encryptedBytes));
  }
  
  public String decryptToString(String encryptedHexString) throws Exception {
  	return new String(decrypt(encryptedHexString));
  }
  
  private byte[] cipher(int opMode, byte[] data) throws Exception {
    Cipher cipher = initCipher(opMode);
		// When decrypting, input whose length is not a multiple of 16, or whose padding doesn't
		// check out (for example, after a different key), throws.
		byte[] res = cipher.doFinal(data);
    return res;
  	
  }
  
  private Cipher initCipher(int opMode) throws Exception {
    KeyGenerator keyGen = KeyGenerator.getInstance("AES");
    // Asking the provider named "Crypto" for the generator throws NoSuchProviderException when no
    // such provider is installed, and the exception propagates to the caller.
    SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
    sr.setSeed(mKey);
    keyGen.init(128, sr);
    SecretKey secretKey = keyGen.generateKey();
    byte[] rawSecretKey = secretKey.getEncoded();
    // create the cipher key
    SecretKeySpec secretKeySpec = new SecretKeySpec(rawSecretKey, "AES/ECB/PKCS5Padding");
    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
    cipher.init(opMode, secretKeySpec);
    return cipher;
  }
  
  public void encrypt(InputStream fileInputStream, OutputStream fileOutputStream) throws Exception {
    Cipher cipher = initCipher(Cipher.ENCRYPT_MODE);
    OutputStream cipherOutputStream = null;
    byte[] buf = new byte[1024];
    int numRead = 0;
    cipherOutputStream = new CipherOutputStream(fileOutputStream, cipher);
    // read returns -1 only at the end of the stream, so a read of zero bytes just loops again.
    while((numRead = fileInputStream.read(buf)) >= 0) {
        cipherOutputStream.write(buf, 0, numRead);
    }
    // Closing the CipherOutputStream writes the final padded block and also closes
    // fileOutputStream. fileInputStream is left open.
    cipherOutputStream.close();
  }
  
  public void decrypt(InputStream fileInputStream, OutputStream fileOutputStream) throws Exception {
    Cipher cipher = initCipher(Cipher.DECRYPT_MODE);
    OutputStream cipherOutputStream = null;
    byte[] buf = new byte[1024];
    int numRead = 0;
    cipherOutputStream = new CipherOutputStream(fileOutputStream, cipher);
    while((numRead = fileInputStream.read(buf)) >= 0) {
      cipherOutputStream.write(buf, 0, numRead);
    }
    cipherOutputStream.close();
  }
  
}
