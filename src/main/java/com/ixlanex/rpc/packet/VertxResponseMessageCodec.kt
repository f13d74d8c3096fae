/*
 * Vert.x event-bus codec for Response, the mirror of the Request codec: toPacket bytes go out, and
 * Packet.parse reads them back from pos onwards.
 */
package com.ixlanex.rpc.packet

import io.vertx.core.buffer.Buffer
import io.vertx.core.eventbus.MessageCodec

class VertxResponseMessageCodec : MessageCodec<Response, Response> {
    override fun decodeFromWire(pos: Int, buffer: Buffer): Response {
        val bytes = buffer.getBytes(pos, buffer.length())
        // Bytes that parse to a Request fail this cast.
        return Packet.parse(bytes) as Response
    }

    override fun systemCodecID(): Byte {
        return -1
    }

    override fun encodeToWire(buffer: Buffer, packet: Response) {
        buffer.appendBuffer(Buffer.buffer(packet.toPacket()))
    }

    override fun transform(packet: Response): Response {
        return packet
    }

    override fun name(): String {
        return "response"
    }
}
