/*
 * Hashes a file with MD5, reading it in 8 KB chunks, and renders the digest as fixed-width hex.
 */
package com.dalvolin.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 文件MD5校验.
 */
public class MD5Utils {

	/**
	 * Returns the file's MD5 as 32 lower-case hex digits.
	 */
	public static String fileMD5(String path) throws IOException {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// A missing MD5 provider is reported as an IOException, so callers handle a single
			// exception type.
			throw new IOException(e);
		}
		InputStream in = new FileInputStream(path);
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				digest.update(buffer, 0, count);
			}
		} finally {
			in.close();
		}
		// BigInteger with signum 1 reads the 16 bytes as unsigned, and %032x pads with leading
		// zeros, so a digest starting with 0x0a still gives 32 digits.
		return String.format("%032x", new BigInteger(1, digest.digest()));
	}
}
