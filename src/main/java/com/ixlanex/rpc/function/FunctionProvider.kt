/*
 * Bundles a receiver, a reflected method and an optional list of parameter names.
 */
package com.ixlanex.rpc.function

import java.lang.reflect.Method

class FunctionProvider(
    val target: Any,
    val method: Method,
    val parameterOrder: List<String>?
)
