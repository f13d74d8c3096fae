/*
 * Finds the interface method whose @Function name matches the given name and returns its
 * parameters, each paired with its @Param name, in declaration order. The first matching method
 * wins. A FunctionException is thrown if no method matches or if any of its parameters lacks
 * @Param.
 */
package com.ixlanex.rpc.function

import com.ixlanex.rpc.FunctionException

import org.springframework.core.annotation.AnnotationUtils

object CoreFunction {
    fun getParametersOfFunction(name: String, iface: Class<*>): List<FunctionParam> {
        val params = mutableListOf<FunctionParam>()
        for (method in iface.methods) {
            // Methods without @Function are skipped. AnnotationUtils also finds the annotation
            // when it is inherited or used as a meta-annotation.
            val functionAnnotation = AnnotationUtils.findAnnotation(method, Function::class.java) ?: continue
            if (functionAnnotation.name == name) {
                for (p in method.parameters) {
                    val paramAnnotation = AnnotationUtils.findAnnotation(p, Param::class.java)
                    if (paramAnnotation == null) {
                        throw FunctionException("param ${p.name} of function [$name] must has annotation @Param")
                    }
                    val paramName = paramAnnotation.value
                    params.add(FunctionParam(paramName, p))
                }
                return params
            }
        }
        throw FunctionException("function [$name] not exists in interface: $iface")
    }
}
