/*
 * Derives a string from the app's own signing certificates, which it asks the package manager for.
 * Any exception is printed and leaves the default result.
 */
package com.dalvolin.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;

/**
 * Facebook相关工具.
 */
public class FacebookUtils {

	/**
	 * Returns the key hash that Facebook asks for: Base64 of the SHA-1 of the package's signing
	 * certificate, or "" when the package manager gives no signature.
	 */
	public static String getHashKey(Context context) {
		String hashKey = "";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (info.signatures != null) {
				// With several signatures each one overwrites hashKey, so the last one's hash is
				// returned.
				for (Signature signature : info.signatures) {
					// "SHA" gives SHA-1, a 20-byte digest, which NO_WRAP Base64 turns into 28
					// characters with no line break.
					MessageDigest md = MessageDigest.getInstance("SHA");
					md.update(signature.toByteArray());
					hashKey = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hashKey;
	}
}
