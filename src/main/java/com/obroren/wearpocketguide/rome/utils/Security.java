/*
 * Checks a purchase's signature with the platform's java.security classes. The key text becomes an
 * RSA public key, the data is fed to a verifier as UTF-8 bytes, and the decoded signature is
 * checked against it. Every failure is logged under one tag and ends in false, so callers only see
 * a boolean.
 */
package com.obroren.wearpocketguide.rome.utils;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class Security {

	private static final String TAG = "Security";

	/**
	 * True only when signature (base64) is a valid SHA1withRSA signature of signedData under the
	 * base64 X.509 public key.
	 */
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		// Null or empty input is rejected before any decoding, so Base64.decode never receives
		// null here.
		if (isEmpty(base64PublicKey) || isEmpty(signedData) || isEmpty(signature)) {
			Log.w(TAG, "Purchase verification failed: missing key, data or signature");
			return false;
		}

		try {
			byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));

			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The verifier hashes the UTF-8 bytes, so the signer must have signed the same byte
			// encoding of the text.
			sig.update(signedData.getBytes(StandardCharsets.UTF_8));

			if (sig.verify(Base64.decode(signature, Base64.DEFAULT)))
				return true;

			Log.w(TAG, "Signature verification failed");
		} catch (GeneralSecurityException e) {
			// This covers a key whose bytes are not a valid X.509 RSA key as well as verifier
			// failures; like each failure path, it falls through to false.
			Log.w(TAG, "Purchase verification failed", e);
		} catch (IllegalArgumentException e) {
			// Not valid base64
			Log.w(TAG, "Purchase verification failed: bad base64", e);
		}

		return false;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
