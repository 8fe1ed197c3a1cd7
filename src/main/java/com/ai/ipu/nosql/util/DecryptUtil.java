package com.ai.ipu.nosql.util;

import com.ai.ipu.basic.cipher.DES;

public class DecryptUtil {

    public static String decryptDES(String key, String ecryptPasswd) throws Exception {
        return DES.decryptString(DES.getKey(key), ecryptPasswd);
    }
}
