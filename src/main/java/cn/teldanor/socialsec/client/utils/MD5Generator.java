/*
 * Streams a file through an MD5 digest in 8 KB chunks and returns the digest as 32 lowercase hex
 * characters. Any failure, from a missing file to an unavailable algorithm, is printed and turned
 * into null.
 */
package cn.teldanor.socialsec.client.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Computes the MD5 of a file.
 */
public class MD5Generator {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * Lowercase hex MD5 of the file's bytes, null on error.
	 */
	public static String md5sum(String path) {
		InputStream in = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(path);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				// Only the bytes read in this round are hashed, because the last chunk usually
				// fills just part of the buffer.
				digest.update(buffer, 0, read);
			}
			byte[] md5 = digest.digest();
			StringBuilder sb = new StringBuilder(md5.length * 2);
			for (byte b : md5) {
				// The mask after the shift strips sign extension. Byte 0xA5 is -91, and (-91 >> 4)
				// & 0x0f = 10 gives 'a', then 5 gives '5'.
				sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					// ignore
				}
			}
		}
	}
}
