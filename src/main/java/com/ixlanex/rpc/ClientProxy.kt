/*
 * Turns calls on an interface proxy into Client.invoke calls. The method's Function annotation
 * gives the remote name, and arguments go either by position or, with useParameterMap, as a map
 * keyed by parameter name. The result is JSON-encoded and then decoded back into the method's
 * declared return type.
 */
package com.ixlanex.rpc

import com.ixlanex.base.common.util.Util
import com.ixlanex.rpc.function.Function
import com.ixlanex.rpc.function.Param
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy

class ClientProxy(var rpc: Client, private var useParameterMap: Boolean = false) : InvocationHandler {
    private val logger: Logger = LoggerFactory.getLogger(ClientProxy::class.java)

    override fun invoke(proxy: Any, method: Method, args: Array<Any>?): Any? {
        logger.trace("invoke")
        var functionName = ""
        // Methods without a Function annotation keep an empty name and throw, including toString,
        // equals and hashCode reached through the proxy.
        for (annotation in method.annotations) {
            if (annotation is Function) {
                functionName = annotation.name
            }
        }
        if (functionName.isEmpty()) throw InvokeException(-1, "function invalid")

        var params: Map<String, Any?> = mutableMapOf()
        if (args == null || args.isEmpty()) {
            if (method.parameters.isNotEmpty()) throw InvokeException(-1, "args is empty while method parameters not empty")
        } else {
            if (args.size != method.parameters.size) throw InvokeException(-1, "args size not valid")

            if (useParameterMap) {
                params = buildParameterMap(method, args)
                logger.trace("params: $params")
            }
        }

        // With useParameterMap and no arguments, an empty map is sent; without it and no
        // arguments, an empty positional list is sent.
        val result = if (useParameterMap) {
            rpc.invoke(functionName, params)
        } else if (args != null) {
            logger.info("rpc.invoke")
            rpc.invoke(functionName, *args)
        } else {
            rpc.invoke(functionName)
        }

        if (result != null) {
            val jsonResult = Util.jsonEncode(result)
            logger.info("invoke result: {}", jsonResult)
            // The round trip converts the decoded result, such as a generic map, into the declared
            // return type.
            return Util.jsonDecode(jsonResult, method.returnType)
        }
        return null
    }

    /**
     * Each name is the reflective parameter name, which is argN unless the code was compiled with
     * parameter names, and a Param annotation overrides it. Empty names are skipped, and a
     * repeated name, such as two Param("id"), throws.
     */
    private fun buildParameterMap(method: Method, args: Array<Any>): Map<String, Any> {
        val params: MutableMap<String, Any> = mutableMapOf()
        for (i in args.indices) {
            val arg = args[i]
            val param = method.parameters[i]
            var name = param.name
            for (annotation in param.annotations) {
                if (annotation is Param) {
                    name = annotation.value
                }
            }

            if (name.isNotEmpty()) {
                if (params.containsKey(name)) throw InvokeException(-1, "param name: [$name] exists")
                params[name] = arg
            }
        }
        return params
    }

    companion object {
        /**
         * This overload defaults to positional arguments.
         */
        @Suppress("UNCHECKED_CAST")
        fun <T> create(rpc: Client, iface: Class<T>): T {
             return Proxy.newProxyInstance(
                iface.classLoader,
                arrayOf<Class<*>>(iface),
                ClientProxy(rpc)) as T
        }

        @Suppress("UNCHECKED_CAST")
        fun <T> create(rpc: Client, iface: Class<T>, useParameterMap: Boolean): T {
            return Proxy.newProxyInstance(
                iface.classLoader,
                arrayOf<Class<*>>(iface),
                ClientProxy(rpc, useParameterMap)) as T
        }
    }
}
