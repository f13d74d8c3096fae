/*
 * Decodes raw bytes into Request or Response packets and sets the encoding contract that
 * subclasses implement. parse first tries the framed Message format. If that fails, the whole
 * buffer is treated as a JSON payload with no header. A packet with no header is legacy: its type
 * comes from the JSON "type" field rather than from the header's first byte.
 */
package com.ixlanex.rpc.packet

import com.ixlanex.base.common.message.Message
import com.ixlanex.base.common.util.Util
import com.ixlanex.rpc.PacketDecodeException

import org.slf4j.LoggerFactory

abstract class Packet(var type: Int, var payloadType: Int = 1) {
    open var id = ""
    var isLegacy = false
    var isDirect = false

    companion object {
        private val logger = LoggerFactory.getLogger(Packet::class.java)

        const val TypeRequest = 1
        const val TypeResponse = 2

        fun parse(buf: ByteArray): Packet {
            var header: PacketHeader? = null
            var payloadType = 1
            var payload = buf
            // If Message.decode throws, header stays null, payloadType stays 1 and payload stays
            // the full buffer, so any framing failure falls through to the legacy JSON path.
            try {
                val message = Message.decode(buf)
                payloadType = message.payloadType
                payload = message.payload
                header = parseHeader(message.header)
            } catch (e: Exception) {
            }

            // Only payload type 1 (JSON) is decoded. Any other value can come only from a
            // successfully decoded Message.
            return when (payloadType) {
                1 -> parseJsonMessage(header, payload)
                else -> throw PacketDecodeException("payload type: $payloadType not supported")
            }
        }

        private fun parseHeader(header: ByteArray): PacketHeader? {
            // A framed message with an empty header also ends up on the legacy path, because it
            // returns null here.
            if (header.isEmpty()) {
                return null
            }
            // Only the first header byte is read, as a signed value. Request.toJsonPacket writes
            // it back from type.toByte(), so types 1 and 2 round-trip.
            val packetType = header[0].toInt()
            return PacketHeader(packetType)
        }

        private fun parseJsonMessage(header: PacketHeader?, payload: ByteArray): Packet {
            logger.trace("receive json payload: {}", String(payload))
            if (header == null) {
                logger.trace("packet is legacy")
                val map = Util.jsonDecode(String(payload), Map::class.java) as Map<*, *>
                val type = Util.safeGet(map, "type", Int::class.javaPrimitiveType)
                if (type != null) {
                    val pkt = when (type) {
                        TypeRequest -> Request.fromJson(payload)
                        TypeResponse -> Response.fromJson(payload)
                        else -> throw PacketDecodeException("invalid request type: $type")
                    }
                    // The flag is kept so that Request.toJsonPacket later encodes bare JSON
                    // without a Message frame, matching the sender's format.
                    pkt.isLegacy = true
                    return pkt
                } else {
                    throw PacketDecodeException("invalid request: $map")
                }
            } else {
                logger.trace("packet is good")
                // The header picks the subclass, but Request.fromJson still requires a JSON "type"
                // field and takes the request's type from the JSON, not from this header.
                val pkt = when(header.packetType) {
                    TypeRequest -> Request.fromJson(payload)
                    TypeResponse -> Response.fromJson(payload)
                    else -> throw PacketDecodeException("invalid request type: ${header.packetType}")
                }
                return pkt
            }
        }
    }

    abstract fun toPacket(): ByteArray

    abstract fun toJson(): String
}
