/*
 * Pairs a @Param name with the reflected parameter it annotates.
 */
package com.ixlanex.rpc.function

import java.lang.reflect.Parameter

data class FunctionParam(
        val name: String,
        val parameter: Parameter
)
