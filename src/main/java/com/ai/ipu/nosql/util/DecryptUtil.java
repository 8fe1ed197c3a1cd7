/*
 * Decrypts a DES-encrypted string with a key derived from the given key text.
 */
package com.ai.ipu.nosql.util;

import com.ai.ipu.basic.cipher.DES;

public class DecryptUtil {

    public static String decryptDES(String key, String encryptedPasswd) throws Exception {
        return DES.decryptString(DES.getKey(key), encryptedPasswd);
    }
}
