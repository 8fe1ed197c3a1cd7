package com.ai.ipu.basic.log;

/**
 * 替身：厂商ipu-basic中日志接口的替身，只含调用到的方法
 */
public interface ILogger {

    void debug(String msg);

    void error(String msg, Throwable e);
}
