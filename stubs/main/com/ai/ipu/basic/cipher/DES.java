package com.ai.ipu.basic.cipher;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 替身：厂商ipu-basic中DES工具类的替身，以javax.crypto做DES（ECB/PKCS5Padding）解密，密文为Base64
 */
public class DES {

    /**
     * 由密钥串（至少8字节）生成DES密钥
     */
    public static Key getKey(String key) throws Exception {
        return SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decryptString(Key key, String cipherText) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return new String(cipher.doFinal(Base64.getDecoder().decode(cipherText)), StandardCharsets.UTF_8);
    }
}
