package com.ixlanex.rpc.tunnel

import com.ixlanex.rpc.packet.Packet
import java.util.concurrent.BlockingQueue

interface Tunnel {
    fun boot()
    fun write(packet: Packet)
    fun read(): BlockingQueue<Packet>
    fun debug(): Map<String, Any>?

    companion object {
        // DirectTunnel, VertxEventBusTunnel and AmqpTunnel use these modes to pick the queue,
        // address or exchange they read from and write to.
        const val ModeServer = 0
        const val ModeClient = 1
    }
}
