package com.lanvilia.dmfa.main.common;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 with a fixed 16-byte key built into the class. The same key must be used by whatever
 * reads or writes these strings elsewhere.
 */
public class Crypt {

	private static final byte[] KEY = {
		0x38, 0x50, 0x13, 0x1B, 0x67, 0x73, 0x5E, 0x27, 0x7C, 0x60, 0x75, 0x1F, 0x77, 0x24, 0x68, 0x51
	};

	// AES/CBC; the text is Base64 of a random 16-byte IV followed by the cipher text
	public static String encrypt(String text) {
		try {
			// A new random IV on every call means the same text encrypts differently each time.
			// decrypt reads the IV back from the first 16 bytes.
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
			byte[] enc = cipher.doFinal(text.getBytes("UTF-8"));
			byte[] out = new byte[iv.length + enc.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(enc, 0, out, iv.length, enc.length);
			return android.util.Base64.encodeToString(out, android.util.Base64.NO_WRAP);
		} catch (Exception e) {
			// Any failure, including a null text, gives an empty string, so callers cannot tell it
			// apart from encrypting nothing.
			return "";
		}
	}

	/**
	 * Reverses encrypt. Returns an empty string for null, bad Base64, input shorter than 16 bytes,
	 * a wrong key or bad padding.
	 */
	public static String decrypt(String text) {
		try {
			// DEFAULT accepts wrapped or unwrapped Base64, so NO_WRAP output from encrypt decodes
			// here.
			byte[] in = android.util.Base64.decode(text.trim(), android.util.Base64.DEFAULT);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(in, 0, 16));
			return new String(cipher.doFinal(in, 16, in.length - 16), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

}
