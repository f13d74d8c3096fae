package com.ixlanex.rpc.function;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 参数注解
 */

@Retention(RetentionPolicy.RUNTIME)
public @interface Param {
    
    /**
     * 参数名称
     *
     * @return 参数名称
     */
    
    String value() default "";
    
}
