/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.ixlanex.rpc

class BindException(message: String) : RuntimeException(message)
