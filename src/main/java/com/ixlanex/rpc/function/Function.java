package com.ixlanex.rpc.function;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 该注解将目标标记为一个函数
 */

@Retention(RetentionPolicy.RUNTIME) //编译器将会把注解记录在类文件中, 在运行时虚拟机保留注解, 程序可以通过反射获取该注解
public @interface Function {
    
    /**
     * 函数名字，默认为空字符串
     *
     * @return 函数名字
     */
    
    String name() default "";
}
