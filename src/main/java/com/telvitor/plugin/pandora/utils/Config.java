/*
 * Supplies the built-in fallback cipher keys and the Blowfish algorithm name for this package's
 * encryption helpers.
 */
package com.telvitor.plugin.pandora.utils;

class Config {

    static String getEncryptKey() {
        return "ENCRYPT_KEY_PLACEHOLDER";
    }

    static String getDecryptKey() {
        return "DECRYPT_KEY_PLACEHOLDER";
    }

    static String getCipherAlgorithm() {
        return "Blowfish";
    }
}
