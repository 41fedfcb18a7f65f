/*
 * Hashes a string with SHA-1 over its UTF-8 bytes and returns the 20-byte digest as 40 uppercase
 * hex characters through StringUtils.bytesToHex. Both checked exceptions are passed on to the
 * caller.
 */
package com.telvitor.utils;

import android.support.annotation.NonNull;

import com.telvitor.dashlinq.uiplugin.messages.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashingUtil {

    @NonNull
    public static String sha1(@NonNull String string) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        byte[] bytes = string.getBytes("UTF-8");
        sha1.update(bytes, 0, bytes.length);
        return StringUtils.bytesToHex(sha1.digest());
    }

}
