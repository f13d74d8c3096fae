/*
 * Moves Packet objects between two in-process ends without serializing them. boot starts a reader
 * thread that polls the shared read queue and moves each packet into this tunnel's own bounded
 * inbound queue, which read() exposes. write() puts packets straight onto the opposite shared
 * queue.
 */
package com.ixlanex.rpc.tunnel

import com.ixlanex.rpc.packet.Packet
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.BlockingQueue
import java.util.concurrent.TimeUnit
import org.slf4j.LoggerFactory

/**
 * In-process tunnel over a shared DuplexQueue. ModeServer reads readMessageQueue and writes
 * writeMessageQueue; other modes do the reverse, so two tunnels with different modes talk to each
 * other.
 */
class DirectTunnel(private val mode: Int, private val duplexQueue: DuplexQueue) : Tunnel {

    private val logger = LoggerFactory.getLogger(DirectTunnel::class.java)

    /**
     * Bounded at 1000 with fair access; when it is full, put blocks the reader thread, so packets
     * stay in the shared queue.
     */
    private var inMessageQueue = ArrayBlockingQueue<Packet>(1000, true)

    override fun boot() {
        // Each call starts another reader thread, and that thread loops forever.
        loopRead()
    }

    private fun loopRead() {
        Thread {
            val queue = getReadQueue()
            while (true) {
                try {
                    // The 50 ms timeout only yields a null, which is skipped, and the loop keeps
                    // polling.
                    val packet = queue.poll(50, TimeUnit.MILLISECONDS)
                    if (packet == null) {
                        continue
                    } else {
                        processInMessage(packet)
                    }
                } catch (e: Exception) {
                    // Errors are logged and the loop moves on to the next packet.
                    logger.error("queue poll exception: {}", e.message)
                    e.printStackTrace()
                }
            }
        }.start()
    }

    private fun getReadQueue(): BlockingQueue<Packet> {
        return when (mode) {
            Tunnel.ModeServer -> {
                duplexQueue.readMessageQueue
            }
            else -> {
                duplexQueue.writeMessageQueue
            }
        }
    }

    private fun getWriteQueue(): BlockingQueue<Packet> {
        return when (mode) {
            Tunnel.ModeServer -> {
                duplexQueue.writeMessageQueue
            }
            else -> {
                duplexQueue.readMessageQueue
            }
        }
    }

    private fun processInMessage(packet: Packet) {
        try {
            logger.trace("read packet: " + packet.toJson())
            inMessageQueue.put(packet)
        } catch (e: Exception) {
            logger.error("enqueue error: {}", e.message)
            e.printStackTrace()
        }
    }

    override fun write(packet: Packet) {
        try {
            logger.trace("write packet: " + packet.toJson())
            // Blocks the caller while the peer's queue is at capacity; an interruption is logged
            // and the packet is dropped.
            getWriteQueue().put(packet)
        } catch (e: Exception) {
            logger.error("enqueue error: {}", e.message)
            e.printStackTrace()
        }
    }

    override fun read(): BlockingQueue<Packet> {
        return inMessageQueue
    }

    override fun debug(): Map<String, Any>? {
        // Unlike AmqpTunnel, no diagnostics are reported.
        return null
    }


}
