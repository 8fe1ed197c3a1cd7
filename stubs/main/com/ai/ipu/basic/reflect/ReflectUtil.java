package com.ai.ipu.basic.reflect;

import java.lang.reflect.Method;

/**
 * 替身：厂商ipu-basic中反射工具类的替身
 */
public class ReflectUtil {

    public static Object newInstance(String className) throws Exception {
        return Class.forName(className, true, Thread.currentThread().getContextClassLoader()).newInstance();
    }

    /**
     * 按方法名和参数个数调用对象的方法
     */
    public static Object invokeMethod(Object obj, String methodName, Object[] params) throws Exception {
        for (Method method : obj.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                return method.invoke(obj, params);
            }
        }
        throw new NoSuchMethodException(obj.getClass().getName() + "." + methodName);
    }
}
