package com.ixlanex.rpc

import com.ixlanex.base.common.exception.BaseException

/**
 * Code -1 marks argument errors found in ClientProxy, failed writes and failures the server
 * reports; other codes come from responses.
 */
class InvokeException(code: Int, message: String) : BaseException(code, message)
