package com.ai.ipu.basic.util;

/**
 * 替身：厂商ipu-basic中IPU异常的替身，调用方传入的描述即异常信息
 */
public class IpuException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public IpuException(String message) {
        super(message);
    }
}
