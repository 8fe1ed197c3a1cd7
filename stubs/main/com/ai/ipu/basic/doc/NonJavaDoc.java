package com.ai.ipu.basic.doc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * 替身：厂商ipu-basic中同名注解的替身，标记不生成JavaDoc的类型
 */
@Target(ElementType.TYPE)
public @interface NonJavaDoc {
}
