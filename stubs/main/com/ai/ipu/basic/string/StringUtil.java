package com.ai.ipu.basic.string;

/**
 * 替身：厂商ipu-basic中字符串工具类的替身
 */
public class StringUtil {

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
