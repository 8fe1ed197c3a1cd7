package com.ai.ipu.basic.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 替身：厂商ipu-basic中日志工厂的替身，日志交给java.util.logging
 */
public class IpuLoggerFactory {

    public static ILogger createLogger(Class<?> clazz) {
        final Logger logger = Logger.getLogger(clazz.getName());
        return new ILogger() {
            @Override
            public void debug(String msg) {
                logger.fine(msg);
            }

            @Override
            public void error(String msg, Throwable e) {
                logger.log(Level.SEVERE, msg, e);
            }
        };
    }
}
