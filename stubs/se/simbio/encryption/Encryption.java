// Stand-in for se.simbio.encryption.Encryption (not served here), with the members MultiuserManager
// calls, named as in the library: getDefault(key, salt, iv), decrypt(String) and encrypt(String).
// Real AES/CBC/PKCS5Padding with a PBKDF2WithHmacSHA1 key (1 iteration,
// 256 bits) from the SHA-1 of the key, Base64 text, as the library's defaults do.
package se.simbio.encryption;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Encryption {
    private final String mKey;
    private final String mSalt;
    private final byte[] mIv;

    private Encryption(String key, String salt, byte[] iv) {
        mKey = key;
        mSalt = salt;
        mIv = iv;
    }

    public static Encryption getDefault(String key, String salt, byte[] iv) {
        return new Encryption(key, salt, iv);
    }

    private SecretKey secretKey() throws GeneralSecurityException {
        byte[] hash = MessageDigest.getInstance("SHA1").digest(mKey.getBytes(StandardCharsets.UTF_8));
        char[] key = Base64.encodeToString(hash, Base64.NO_WRAP).toCharArray();
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        PBEKeySpec spec = new PBEKeySpec(key, mSalt.getBytes(StandardCharsets.UTF_8), 1, 256);
        return new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
    }

    private Cipher cipher(int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, secretKey(), new IvParameterSpec(mIv));
        return cipher;
    }

    /**
     * Decrypts Base64 text made by encrypt(String).
     */
    public String decrypt(String data) throws GeneralSecurityException {
        if (data == null) return null;
        byte[] plain = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(data, Base64.NO_WRAP));
        return new String(plain, StandardCharsets.UTF_8);
    }

    /**
     * Encrypts to Base64 text.
     */
    public String encrypt(String data) throws GeneralSecurityException {
        if (data == null) return null;
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE).doFinal(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }
}
