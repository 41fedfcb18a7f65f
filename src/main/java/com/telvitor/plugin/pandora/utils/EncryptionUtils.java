/*
 * Two separate cipher paths. Short strings use Blowfish with the key pair from
 * PluginUtils.getCipherKeys. encryptToHex encrypts with the first key and returns lowercase hex,
 * and decryptToLong decodes hex with the second key and parses a number. Streams use
 * AES/CBC/PKCS5Padding: createCipher derives the key with PBKDF2, and the 16-byte IV comes from
 * createRandomIv or is read from a file by readIv. skipBytes advances a CipherInputStream by
 * reading through it.
 */
package com.telvitor.plugin.pandora.utils;

import com.telvitor.plugin.pandora.PandoraLogger;
import com.telvitor.plugin.pandora.Plugin;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionUtils {

    public static long skipBytes(CipherInputStream inputStream, long n) throws IOException {
        PandoraLogger.logDebug("TAG", "skip(): " + inputStream.available() + " " + n);
        if (n <= 0) {
            return 0;
        }
        // The buffer holds at most 2048 bytes. For example, n=5000 reads 2048, 2048 and 904 bytes
        // and returns 5000, or less if the stream ends or a read throws.
        int buffSize = (int) Math.min(2048L, n);
        byte[] buff = new byte[buffSize];
        long total = n;
        // Bytes are read and discarded rather than skipped, so each one passes through the cipher.
        while (total > 0) {
            try {
                int count = inputStream.read(buff, 0, (int) Math.min(buffSize, total));
                if (count <= 0)
                    break;
                total -= count;
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }

        }
        return n - total;
    }

    private static byte[] decryptToBytes(String encrypted) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = newCipher(Config.getCipherAlgorithm());
        SecretKeySpec secretKey = new SecretKeySpec(PluginUtils.getCipherKeys().second.getBytes(), Config.getCipherAlgorithm());
        // Mode 2 is Cipher.DECRYPT_MODE, used with the second (decrypt) key of getCipherKeys.
        cipher.init(2, secretKey);
        return cipher.doFinal(hexToBytes(encrypted));
    }

    public static long decryptToLong(String encrypted) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] bytes = decryptToBytes(encrypted);
        // The first four decrypted bytes are dropped and the rest is parsed as a decimal long. A
        // remainder that is not numeric throws NumberFormatException, and fewer than four bytes
        // makes copyOfRange throw IllegalArgumentException.
        return Long.parseLong(new String(Arrays.copyOfRange(bytes, 4, bytes.length)));
    }

    public static String encryptToHex(String plainStr) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = newCipher(Config.getCipherAlgorithm());
        SecretKeySpec secretKey = new SecretKeySpec(PluginUtils.getCipherKeys().first.getBytes(), Config.getCipherAlgorithm());
        // Mode 1 is Cipher.ENCRYPT_MODE, used with the first (encrypt) key.
        cipher.init(1, secretKey);
        byte[] encrypted = cipher.doFinal(plainStr.getBytes());
        return toHex(encrypted).toLowerCase();
    }

    /**
     * Parses pairs of hex digits; e.g. "0a1F" becomes {0x0A, 0x1F}. Null input, or input shorter
     * than two characters, returns null. An odd trailing digit is ignored, and a pair that is not
     * hex throws NumberFormatException.
     */
    private static byte[] hexToBytes(String str) {
        if (str == null) {
            return null;
        } else {
            str = str.toUpperCase();
            if (str.length() < 2) {
                return null;
            } else {
                int len = str.length() / 2;
                byte[] bytes = new byte[len];
                for (int i = 0; i < len; ++i) {
                    int pos = i * 2;
                    bytes[i] = (byte) Integer.parseInt(str.substring(pos, pos + 2), 16);
                }
                return bytes;
            }
        }
    }

    public static IvParameterSpec createRandomIv() {
        SecureRandom random = new SecureRandom();
        // 16 bytes matches the AES block size that the CBC cipher in createCipher needs for its
        // IV.
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        return new IvParameterSpec(iv);
    }

    public static IvParameterSpec readIv(FileInputStream fileInputStream) throws IOException {
        byte[] iv = new byte[16];
        // Consumes the first 16 bytes of the stream; any read count other than 16 fails.
        if (fileInputStream.read(iv) != 16) {
            throw new IOException("Can not obtain Initialization Vector from file");
        }
        return new IvParameterSpec(iv);
    }

    public static Cipher createCipher(int mode, String key, IvParameterSpec iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        // The key string's bytes serve as the PBKDF2 salt, with Plugin.EMPTY_CHARS as the
        // passphrase. 1000 iterations yield a 128-bit AES key.
        SecretKey tmp = deriveKey(Plugin.EMPTY_CHARS, key.getBytes());
        Cipher cipher = newCipher("AES/CBC/PKCS5Padding");
        cipher.init(mode, tmp, iv);
        return cipher;
    }

    private static Cipher newCipher(String transformation) throws NoSuchAlgorithmException, NoSuchPaddingException {
        return Cipher.getInstance(transformation);
    }

    private static SecretKey deriveKey(final char[] passphrase, final byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
        final SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        SecretKey tmp = factory.generateSecret(new PBEKeySpec(passphrase, salt, 1000, 128));
        return new SecretKeySpec(tmp.getEncoded(), "AES");
    }

    private static String toHex(byte[] buf) {
        if (buf == null)
            return null;
        String result = "";
        for (byte aBuf : buf) {
            // Masking with 0xff turns negative bytes into 0..255; e.g. -1 becomes "ff" and 5
            // becomes "05".
            int intVal = aBuf & 0xff;
            if (intVal < 0x10)
                result += "0";    // append leading zero if necessary to fill 2 hex places
            result += Integer.toHexString(intVal);
        }
        return result.toLowerCase();
    }

}
