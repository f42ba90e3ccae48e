/*
 * Computes the 20-byte SHA-1 digest of a byte array, or of a string taken as UTF-8, and gives it
 * as bytes or as a 40-character lower-case hex string. The static helpers build a Sha1sum and
 * convert it in one step.
 */
package com.fennetro.wmt.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1sum {
	
	private byte[] mSum;

	
	public Sha1sum(String data) {
		mSum = toBytes(data);
	}

	public Sha1sum(byte[] data) {
		mSum = toBytes(data);
	}
	
	@Override
	public String toString() {
		return Bytes.toHexString(toBytes());
	}
		
	public byte[] toBytes() {
		// Returns the held digest array itself.
		return mSum;
	}

	
	public static Sha1sum valueOf(String data) {
		return new Sha1sum(data);
	}
	
	public static Sha1sum valueOf(byte[] data) {
		return new Sha1sum(data);
	}


	public static String toString(String data) {
		return valueOf(data).toString();
	}

	public static String toString(byte[] data) {
		return valueOf(data).toString();
	}

	
	public static byte[] toBytes(String s) {
		byte[] res = new byte[0];
		try {
			res = Sha1sum.toBytes(s.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// If the encoding here, or SHA-1 below, is unavailable, the process prints the stack
			// trace and exits with status 1.
			System.exit(1);
		}
		return res;
	}		

	public static byte[] toBytes(byte[] data) {
		byte[] res = new byte[0];

		try {
			MessageDigest crypt = MessageDigest.getInstance("SHA-1");
			crypt.reset();
			crypt.update(data);
			res = crypt.digest();
			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			System.exit(1);
		}
		return res;
	}

}
