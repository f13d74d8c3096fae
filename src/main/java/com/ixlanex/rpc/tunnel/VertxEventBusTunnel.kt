/*
 * Connects two peers over a Vert.x event bus through a pair of addresses built from one base. boot
 * registers a consumer on this side's read address, and write sends to the other side's, so a
 * server tunnel and a client tunnel with the same base exchange packets. Incoming packets move
 * from the event-bus handler into a bounded queue that callers drain through read(), and debug
 * reports the queue's size.
 */
package com.ixlanex.rpc.tunnel

import com.ixlanex.rpc.packet.Packet
import io.vertx.core.eventbus.EventBus
import io.vertx.core.eventbus.MessageConsumer
import org.slf4j.LoggerFactory
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.BlockingQueue

class VertxEventBusTunnel(private val mode: Int, private val eventBus: EventBus, private val address: String) : Tunnel {
    private val logger = LoggerFactory.getLogger(VertxEventBusTunnel::class.java)
    private var inMessageQueue = ArrayBlockingQueue<Packet>(1000, true)

    override fun boot() {
        val readAddress = getReadAddress()
        val consumer: MessageConsumer<Packet> = eventBus.consumer(readAddress)
        // Registration finishes asynchronously: boot returns before the outcome is known, and the
        // outcome is only logged.
        consumer.completionHandler { ar ->
            if (ar.succeeded()) {
                logger.info("eventBus registration success: $readAddress")
            } else {
                logger.info("eventBus registration failed: $readAddress")
            }
        }
        consumer.handler {
            processInMessage(it.body())
        }
    }

    private fun getReadAddress(): String {
        // With address rpc, ModeServer reads rpc.server and writes rpc.client. Any other mode, not
        // only ModeClient, takes the client side.
        return when (mode) {
            Tunnel.ModeServer -> {
                "$address.server"
            }
            else -> {
                "$address.client"
            }
        }
    }

    private fun getWriteAddress(): String {
        return when (mode) {
            Tunnel.ModeServer -> {
                "$address.client"
            }
            else -> {
                "$address.server"
            }
        }
    }

    private fun processInMessage(packet: Packet) {
        try {
            logger.trace("read packet: " + packet.toPacket())
            // offer never blocks the handler's event loop; with all 1000 queue slots full the packet
            // is dropped.
            if (!inMessageQueue.offer(packet)) logger.error("$address - enqueue error: queue full")
        } catch (e: Exception) {
            logger.error("$address - enqueue error: {}", e.message)
            e.printStackTrace()
        }
    }

    override fun write(packet: Packet) {
        logger.trace("write packet: " + packet.toJson())
        try {
            // send delivers to one consumer registered at that address, not to all of them.
            eventBus.send(getWriteAddress(), packet)
        } catch (e: Exception) {
            logger.error("$address - write error: {}", e.message)
            e.printStackTrace()
        }
    }

    override fun read(): BlockingQueue<Packet> {
        return inMessageQueue
    }

    override fun debug(): Map<String, Any>? {
        val data = LinkedHashMap<String, Any>()
        data["in_message_queue.size"] = inMessageQueue.size
        return data
    }
}
