/*
 * Verifies purchase data against its signature with the Java security providers: verifyPurchase
 * refuses missing input, builds an RSA public key from the base64 key, then verify checks the
 * base64 signature over the data. Bad signature encodings, keys refused by the signature engine
 * and signature errors end in false with a warning log, while a key string that cannot be decoded
 * into a key is reported by an IOException instead.
 */
package com.fenvelin.libs.abo.billing;

import android.text.TextUtils;
import android.util.Base64;

import com.fenvelin.libs.util.GLog;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the signature Google Play puts on a purchase: the signed data must verify (SHA1withRSA)
 * against the app's base64-encoded RSA public key. Without a key, data or signature the purchase is
 * refused.
 */
public class Security {
	/**
	 * Tag of the warnings written through GLog.
	 */
	private static final String TAG = "IABUtil/Security";

	private static final String KEY_FACTORY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	/**
	 * True only when the signature of signedData verifies with the given public key. A key that
	 * cannot be decoded throws IOException.
	 */
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IOException {
		// TextUtils.isEmpty is true for null as well as for an empty string, so null arguments are
		// refused here before any decoding.
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
			GLog.w(TAG, "Purchase verification failed: missing data.");
			return false;
		}

		// No catch here: the IOException of an undecodable key leaves verifyPurchase for the
		// caller rather than turning into false.
		PublicKey key = generatePublicKey(base64PublicKey);
		return verify(key, signedData, signature);
	}

	private static PublicKey generatePublicKey(String encodedPublicKey) throws IOException {
		try {
			byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
			KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
			// The decoded bytes must be a DER-encoded X.509 SubjectPublicKeyInfo, the form
			// X509EncodedKeySpec reads.
			return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
		} catch (NoSuchAlgorithmException e) {
			// RSA is available on every device
			throw new RuntimeException(e);
		} catch (InvalidKeySpecException | IllegalArgumentException e) {
			// Base64.decode throws IllegalArgumentException on malformed base64, so bad text and a
			// bad key structure both become the same IOException.
			throw new IOException("Invalid key specification: " + e);
		}
	}

	private static boolean verify(PublicKey publicKey, String signedData, String signature) {
		byte[] signatureBytes;
		try {
			signatureBytes = Base64.decode(signature, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			GLog.w(TAG, "Base64 decoding failed.");
			return false;
		}
		try {
			Signature signatureAlgorithm = Signature.getInstance(SIGNATURE_ALGORITHM);
			signatureAlgorithm.initVerify(publicKey);
			// getBytes with no charset uses the platform default, UTF-8 on Android, so the bytes
			// verified are the UTF-8 form of signedData.
			signatureAlgorithm.update(signedData.getBytes());
			if (!signatureAlgorithm.verify(signatureBytes)) {
				GLog.w(TAG, "Signature verification failed.");
				return false;
			}
			return true;
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (InvalidKeyException e) {
			GLog.w(TAG, "Invalid key specification.");
		} catch (SignatureException e) {
			GLog.w(TAG, "Signature exception.");
		}
		// Reached only after an InvalidKeyException or a SignatureException was logged.
		return false;
	}
}
