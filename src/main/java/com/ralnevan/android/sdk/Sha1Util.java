/*
 * Hashes text with SHA-1 and formats the digest as uppercase hex, two characters per byte, so a
 * SHA-1 result is 40 characters long.
 */
package com.ralnevan.android.sdk;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class Sha1Util 
{
	public static String sha1Hex(final String text) throws NoSuchAlgorithmException, UnsupportedEncodingException 
	{
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		sha1.update(text.getBytes());
		return toHex(sha1.digest(), 0, sha1.getDigestLength());
	}

	public static String toHex(final byte[] bytes, final int offset, final int length) 
	{
		char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

		int end = offset + length;

		StringBuffer result = new StringBuffer();
		for(int i = offset; i < end; i++) 
		{
			// Masking first handles negative bytes: 0xFF gives indexes 15 and 15, so "FF".
			char c0 = hexDigits[(bytes[i] & 0xf0) >> 4];
			char c1 = hexDigits[bytes[i] & 0x0f];
			result.append(c0).append(c1);
		}

		return result.toString();
	}
}
