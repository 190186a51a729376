package org;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Licence key function: a keyed hash (HMAC-SHA256, keyed with the salted name) of key name and
 * level, written as four dash-separated groups of six base-32 characters. The same inputs always
 * give the same key.
 */
public class LicenseKeys {

	private static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

	public LicenseKeys() {
	}

	/**
	 * @param keyName product and versions, e.g. "Prod v3" or "Prod v1<-v3"
	 * @param levelSpec level or level range, e.g. "2" or "2<-5"
	 * @param saltedName the secret the hash is keyed with
	 */
	public static String makeKey(String keyName, String levelSpec, String saltedName) {
		byte[] hash;
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(saltedName.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			hash = mac.doFinal((keyName + "#" + levelSpec).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// 24 characters of 5 bits each from the first 15 bytes
		StringBuilder key = new StringBuilder();
		for (int i = 0; i < 24; i++) {
			int bit = i * 5;
			int v = ((hash[bit / 8] & 0xff) << 8 | (hash[bit / 8 + 1] & 0xff)) >> (11 - bit % 8) & 0x1f;
			if (i > 0 && i % 6 == 0) {
				key.append('-');
			}
			key.append(ALPHABET.charAt(v));
		}
		return key.toString();
	}
}
