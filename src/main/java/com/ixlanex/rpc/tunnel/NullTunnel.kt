/*
 * Implements Tunnel with no transport: boot only sets its flag and write discards each packet.
 * Nothing ever fills the one-slot queue from read(), so a blocking take on it never returns.
 */
package com.ixlanex.rpc.tunnel

import com.ixlanex.rpc.packet.Packet
import org.slf4j.LoggerFactory
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.BlockingQueue

class NullTunnel(): Tunnel {
    private val logger = LoggerFactory.getLogger(NullTunnel::class.java)
    private var inMessageQueue = ArrayBlockingQueue<Packet>(1, true)
    private var boot = false

    override fun boot() {
        if (boot) {
            return
        }

        boot = true
    }

    override fun write(packet: Packet) {
    }

    override fun read(): BlockingQueue<Packet> {
        return inMessageQueue
    }

    override fun debug(): Map<String, Any>? {
        return null
    }
}
