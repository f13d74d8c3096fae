package com.ixlanex.base.common.message

import java.nio.ByteBuffer

/**
 * A framed message. The frame is the magic bytes, the payload type, the header and payload
 * lengths (4 bytes each, big-endian), then the header and the payload.
 */
class Message(val header: ByteArray, val payloadType: Int, val payload: ByteArray) {
    companion object {
        private val magic = byteArrayOf(0x1B, 0x4D)
        private const val prefixSize = 2 + 1 + 4 + 4

        fun encode(header: ByteArray, payloadType: Int, payload: ByteArray): ByteArray {
            return ByteBuffer.allocate(prefixSize + header.size + payload.size)
                .put(magic).put(payloadType.toByte()).putInt(header.size).putInt(payload.size)
                .put(header).put(payload).array()
        }

        /**
         * Throws IllegalArgumentException on bytes that encode did not make: a wrong magic, or
         * lengths that do not add up to the buffer's size.
         */
        fun decode(bytes: ByteArray): Message {
            require(bytes.size >= prefixSize && bytes[0] == magic[0] && bytes[1] == magic[1]) { "not a message frame" }
            val buffer = ByteBuffer.wrap(bytes, 2, bytes.size - 2)
            val payloadType = buffer.get().toInt() and 0xFF
            val headerSize = buffer.getInt().toLong()
            val payloadSize = buffer.getInt().toLong()
            require(headerSize >= 0 && payloadSize >= 0 && prefixSize + headerSize + payloadSize == bytes.size.toLong()) { "message frame length mismatch" }
            val header = ByteArray(headerSize.toInt()).also { buffer.get(it) }
            val payload = ByteArray(payloadSize.toInt()).also { buffer.get(it) }
            return Message(header, payloadType, payload)
        }
    }
}
