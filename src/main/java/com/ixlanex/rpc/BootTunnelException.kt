/*
 * Unchecked exception with a message only, so throwing methods need no throws clause.
 */
package com.ixlanex.rpc

class BootTunnelException(message: String) : RuntimeException(message)
