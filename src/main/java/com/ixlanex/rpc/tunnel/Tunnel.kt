package com.ixlanex.rpc.tunnel

import com.ixlanex.rpc.packet.Packet
import java.util.concurrent.BlockingQueue

interface Tunnel {
    fun boot()
    fun write(packet: Packet)
    fun read(): BlockingQueue<Packet>
    fun debug(): Map<String, Any>?

    companion object {
        // VertxEventBusTunnel uses these modes to pick the address suffixes it reads from and
        // writes to.
        const val ModeServer = 0
        const val ModeClient = 1
    }
}
