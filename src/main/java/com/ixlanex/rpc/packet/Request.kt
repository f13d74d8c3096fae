/*
 * A request packet that decodes from a JSON map and encodes back to one. Decoding accepts either
 * of two key names for the function name, params and args. Encoding writes both names, so readers
 * of either style understand it. toPacket wraps the JSON in a Message with a one-byte type header,
 * unless the request arrived as legacy, in which case bare JSON is sent.
 */
package com.ixlanex.rpc.packet

import com.ixlanex.base.common.message.Message
import com.ixlanex.base.common.util.Util
import com.ixlanex.rpc.PacketDecodeException
import com.ixlanex.rpc.PacketEncodeException

class Request: Packet(TypeRequest) {
    companion object {
        fun fromJson(payload: ByteArray): Request {
            val content = String(payload)
            val packet = Util.jsonDecode(content, Map::class.java) as Map<*, *>

            // type, id, time and a function name are required, and each missing one throws the
            // same PacketDecodeException. params, args and the routing key may be absent and stay
            // null.
            val type = Util.safeGet(packet, "type", Int::class.javaPrimitiveType) ?: throw PacketDecodeException("invalid request: $content")
            val id = Util.safeGet(packet, "id", String::class.java) ?: throw PacketDecodeException("invalid request: $content")
            val time = Util.safeGet(packet, "time", Long::class.javaPrimitiveType) ?: throw PacketDecodeException("invalid request: $content")
            // "name" takes precedence; "function_name" is read only when "name" is missing or does
            // not fit String.
            val method = Util.safeGet(packet, "name", String::class.java)
                ?: Util.safeGet(packet, "function_name", String::class.java) ?: throw PacketDecodeException("invalid request: $content")
            val params = Util.safeGet(packet, "params", Map::class.java)
                ?: Util.safeGet(packet, "function_params", Map::class.java)
            val args = (Util.safeGet(packet, "args", List::class.java)
                ?: Util.safeGet(packet, "function_args", List::class.java)) as List<Any>?
            val responseRoutingKey = Util.safeGet(packet, "response_routing_key", String::class.java)

            val request = Request()
            request.payloadType = 1
            request.type = type
            request.id = id
            request.requestTime = time
            request.method = method
            request.params = params
            request.args = args
            // An empty routing key is stored as null, so toJson leaves the "response_routing_key"
            // key out.
            if (!responseRoutingKey.isNullOrEmpty()) {
                request.responseRoutingKey = responseRoutingKey
            }
            return request
        }

        const val StatusInit = 1
        const val StatusPending = 100
        const val StatusSuccess = 200
        const val StatusFail = 400
    }

    var method: String = ""
    var params: Map<*, *>? = null
    var args: List<Any>? = null
    /**
     * Starts at 0, which is none of the Status constants above.
     */
    var status = 0
    var initTime: Long = 0
    var requestTime: Long = 0
    var responseTime: Long = 0
    var result: Any? = null
    var callback: RequestCallback? = null

    var responseRoutingKey: String? = null

    override fun toPacket(): ByteArray {
        return when(payloadType) {
            1 -> toJsonPacket()
            else -> throw PacketEncodeException("payload type: $payloadType not supported")
        }
    }

    override fun toJson(): String {
        val data = HashMap<String, Any?>()
        data["type"] = type
        data["id"] = id
        data["time"] = requestTime
        data["name"] = method
        data["function_name"] = method
        // A null params or args is still written, under both key names.
        data["params"] = params
        data["function_params"] = params
        data["args"] = args
        data["function_args"] = args
        if (responseRoutingKey != null) {
            data["response_routing_key"] = responseRoutingKey
        }
        return Util.jsonEncode(data)
    }

    private fun toJsonPacket(): ByteArray {
        // This throws when either the id or the method is empty, though the message mentions only
        // the id.
        if (id.isEmpty() || method.isEmpty()) {
            throw PacketEncodeException("id must not be empty")
        }
        return if (isLegacy) {
            toJson().toByteArray()
        } else {
            // toByte keeps the low 8 bits, so a type of 257 would be written as 1. Packet.parse
            // reads this byte back as the packet type.
            val header = byteArrayOf(type.toByte())
            val payload = toJson().toByteArray()
            // Payload type 1 marks JSON, the only value that Packet.parse accepts.
            Message.encode(header, 1, payload)
        }
    }


}
