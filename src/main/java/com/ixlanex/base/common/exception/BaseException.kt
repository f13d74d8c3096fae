package com.ixlanex.base.common.exception

/**
 * Unchecked base of the library's coded errors; a message alone gets code -1.
 */
open class BaseException(val code: Int, message: String) : RuntimeException(message) {
    constructor(message: String) : this(-1, message)
}
