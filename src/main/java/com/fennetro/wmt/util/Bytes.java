/*
 * Wraps a byte array and converts between bytes and lower-case hex strings, using two hex
 * characters per byte.
 */
package com.fennetro.wmt.util;

import java.util.Formatter;

public class Bytes {
	
	private byte[] mBytes;

	public Bytes(byte[] bytes) {
		// Cloned so that later changes to the caller's array don't reach this object. toBytes, by
		// contrast, returns the held array itself.
		mBytes = bytes.clone();
	}

	public Bytes(Bytes bytes) {
		this(bytes.toBytes());
	}

	public Bytes(String hexString) {
		mBytes = toBytes(hexString);
	}
	
	public byte[] toBytes() {
		return mBytes;
	}
	
	public String toHexString() {
		return toHexString(mBytes);
	}
	
	public static Bytes valueOf(String hexString) {
		return new Bytes(toBytes(hexString));
	}
		
	public static byte[] toBytes(String hexString) {
		// An odd-length string loses its last character, and a non-hex pair throws
		// NumberFormatException. byteValue keeps the low 8 bits, so "ff" (255) becomes -1.
		int byteLen = hexString.length() / 2;
        byte[] result = new byte[byteLen];
        for (int byteIdx = 0; byteIdx < byteLen; byteIdx++) {
        	int charIdx = byteIdx * 2;
        	result[byteIdx] = Integer.valueOf(hexString.substring(charIdx,
        			                                              charIdx+2),
        			                          16).byteValue();
        }
        return result;
	}
	
	public static String toHexString(byte[] bytes) {
        Formatter formatter = new Formatter();
        for (byte b : bytes) {
            // Formatter prints a negative byte as unsigned, so -1 gives "ff", which matches
            // toBytes on the way back.
            formatter.format("%02x", b);
        }
        String result = formatter.toString();
        formatter.close();
        return result;
	}
}
