/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.ixlanex.rpc

class PacketDecodeException(message: String) : RuntimeException(message)
