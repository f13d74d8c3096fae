package com.ixlanex.rpc.function

import com.ixlanex.rpc.FunctionException

import org.springframework.core.annotation.AnnotationUtils

object CoreFunction {
    fun getParametersOfFunction(name: String, iface: Class<*>): List<FunctionParam> {
        val params = mutableListOf<FunctionParam>()
        for (method in iface.methods) {
            val fa = AnnotationUtils.findAnnotation(method, Function::class.java) ?: continue
            if (fa.name == name) {
                for (p in method.parameters) {
                    val pa = AnnotationUtils.findAnnotation(p, Param::class.java)
                    if (pa == null) {
                        throw FunctionException("param ${p.name} of function [$name] must has annotation @Param")
                    }
                    val pname = pa.value
                    params.add(FunctionParam(pname, p))
                }
                return params
            }
        }
        throw FunctionException("function [$name] not exists in interface: $iface")
    }
}
