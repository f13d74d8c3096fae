package com.ixlanex.base.common.util

import com.fasterxml.jackson.databind.ObjectMapper
import org.apache.commons.lang3.exception.ExceptionUtils

object Util {
    private val mapper = ObjectMapper()

    fun jsonEncode(value: Any?): String = mapper.writeValueAsString(value)

    fun <T> jsonDecode(json: String, clazz: Class<T>): T = mapper.readValue(json, clazz)

    /**
     * The value under key converted to clazz (a primitive class gives its boxed value), or null
     * when the key is missing or maps to null.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> safeGet(map: Map<*, *>?, key: String, clazz: Class<T>?): T? {
        val value = map?.get(key) ?: return null
        return mapper.convertValue(value, clazz) as T?
    }

    fun <T> safeGet(map: Map<*, *>?, key: String, clazz: Class<T>?, default: T): T =
        safeGet(map, key, clazz) ?: default

    fun time(): Long = System.currentTimeMillis()

    fun getStackTrace(throwable: Throwable): String = ExceptionUtils.getStackTrace(throwable)
}
