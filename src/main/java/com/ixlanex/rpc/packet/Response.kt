/*
 * Holds an RPC reply (id, code, optional data and message) and turns it into wire bytes and back.
 * fromJson decodes a UTF-8 JSON object into a Response with payload type 1. toPacket accepts only
 * payload type 1 and emits either bare JSON or a one-byte type header plus JSON, built by
 * Message.encode.
 */
package com.ixlanex.rpc.packet

import com.ixlanex.base.common.message.Message
import com.ixlanex.base.common.util.Util
import com.ixlanex.rpc.PacketDecodeException
import com.ixlanex.rpc.PacketEncodeException

class Response(payloadType: Int, override var id: String, var code: Int, var data: Any?, var message: String?) : Packet(TypeResponse, payloadType) {

    var responseRoutingKey: String? = null

    companion object {

        fun fromJson(payload: ByteArray): Response {

            val content = String(payload, Charsets.UTF_8)

            val packet = Util.jsonDecode(content, Map::class.java)

            // Without a string id, the whole payload text is thrown back in a
            // PacketDecodeException.
            val id = Util.safeGet(packet, "id", String::class.java)

            if (id != null) {
                val data = Util.safeGet(packet, "data", Any::class.java)
                val code = Util.safeGet(packet, "code", Int::class.java, -1)
                val message = Util.safeGet(packet, "message", String::class.java)
                return Response(1, id, code, data, message)
            }

            throw PacketDecodeException("invalid request: $content")
        }

    }


    override fun toPacket(): ByteArray {

        return when (payloadType) {
            1 -> {
                toJsonPacket()
            }
            else -> throw PacketEncodeException("payload type: $payloadType not supported")
        }
    }

    override fun toJson(): String {
        val packet: MutableMap<String, Any?> = HashMap()
        packet["type"] = type
        packet["id"] = id
        packet["code"] = code
        // Null data or message is left out of the map rather than written as null.
        if (data != null) {
            packet["data"] = data
        }
        if (message != null) {
            packet["message"] = message
        }
        return Util.jsonEncode(packet)
    }

    private fun toJsonPacket(): ByteArray {

        // Legacy mode sends bare JSON bytes with no type header.
        if (isLegacy) {
            return toJson().toByteArray()
        }

        // package header
        val headerBuffer = ByteArray(1)
        headerBuffer[0] = type.toByte()

        // package body
        val payloadBuffer = toJson().toByteArray()

        return Message.encode(headerBuffer, 1, payloadBuffer)
    }


}
