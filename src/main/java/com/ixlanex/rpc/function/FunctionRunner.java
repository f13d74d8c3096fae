package com.ixlanex.rpc.function;

import java.util.Map;

/**
 * Arguments arrive keyed by name, so callers supply no positional order.
 */
public interface FunctionRunner {
    
    /**
     * 执行函数
     *
     * @param parameters 参数
     * @return 函数返回值
     */
    
    Object run(Map<String, Object> parameters);
    
}
