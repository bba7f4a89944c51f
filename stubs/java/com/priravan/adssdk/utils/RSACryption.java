// Stand-in for the ad SDK's missing com.priravan.adssdk.utils.RSACryption: RSA-encrypts the device fingerprint.
package com.priravan.adssdk.utils;

import android.util.Base64;

import com.priravan.common.util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSACryption {
	/** Public half (X.509, Base64) of a 2048-bit pair made for the stand-in server, not the real service's key. */
	private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyinJBGH+uECq8JlRauyOxuQrESUOKp9RzBjC/FFuERCB1Yx/xOQ3ayQmmMmj4D5UoLm+bx5PqFWMkGfgDOWImiwIEr5EUCV0uPOps/h4KoQA8/6zKVPFdZmW0/Aag5AvTkEbj5lH4fLlARCRmHc3RVVC0VTjB7oKxjYUcip47SyGHdMbpV4x6ilaqKuYXlcdWeWFb4Zh6XdXyMA3lryUV2a7jcxrgPXilot+UBYg48U/CzSovzz0AKvqJO0JNVBLA8d7ORruDPHGzPKSw2A+aoFEfQJ8CITdS43yL56kKHJc/2aVZYl5lDv7doCFcgUXW5Nu8dfF+xK4VEpYNEnq5wIDAQAB";
	/** PKCS#1 v1.5 leaves 245 bytes of a 256-byte block for data. */
	private static final int BLOCK = 245;

	/** Base64 of the UTF-8 text encrypted block by block; null for null or on failure. */
	public static String rsaEncrypt(String text) {
		if (text == null) {
			return null;
		}
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] data = text.getBytes("UTF-8");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int off = 0; off < data.length; off += BLOCK) {
				out.write(cipher.doFinal(data, off, Math.min(BLOCK, data.length - off)));
			}
			return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
		} catch (Exception e) {
			LogUtils.e(e);
			return null;
		}
	}
}
