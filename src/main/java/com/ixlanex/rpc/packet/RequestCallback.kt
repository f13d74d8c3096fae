/*
 * Receives a request's outcome: result data on success, or a code and an optional message on
 * failure.
 */
package com.ixlanex.rpc.packet

interface RequestCallback {
    fun onSuccess(data: Any?)
    fun onFail(code: Int, message: String?)
}
