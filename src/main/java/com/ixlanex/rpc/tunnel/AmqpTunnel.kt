/*
 * Carries packets over an AMQP broker through two exchanges, with mode deciding which one this end
 * reads and which it writes. Callers set routingKey, optionally responseRoutingKey and queue, and
 * then call boot. After that, the broker callback parses incoming bytes into the bounded queue
 * returned by read(), while write() publishes on a worker pool. Requests carry a reply key when
 * this end listens on a key other than routingKey, and responses are published under the key they
 * carry.
 */
package com.ixlanex.rpc.tunnel

import com.ixlanex.base.common.mq.AMQPClient
import com.ixlanex.rpc.BootTunnelException
import com.ixlanex.rpc.packet.Packet
import com.ixlanex.rpc.packet.Request
import com.ixlanex.rpc.packet.Response
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.BlockingQueue
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import org.slf4j.LoggerFactory

/**
 * duplex amqp
 */
class AmqpTunnel(val mode: Int, host: String, port: Int, virtualHost: String, username: String, password: String) : Tunnel {

    private val logger = LoggerFactory.getLogger(AmqpTunnel::class.java)
    /**
     * Must be non-empty before boot; it is both the publish key and the default read key.
     */
    var routingKey = ""
    /**
     * When set, reads bind to this key instead of routingKey, and outgoing requests advertise it.
     */
    var responseRoutingKey: String? = null
    var queue = ""
    val client = AMQPClient(host, port, virtualHost, username, password, "", "")

    /**
     * Bounded at 1000 with fair access; once it is full, put in processInMessage blocks the broker
     * callback until a reader drains it.
     */
    private var inMessageQueue = ArrayBlockingQueue<Packet>(1000, true)
    /**
     * Eight workers publish concurrently, so writes submitted in order may reach the broker out of
     * order.
     */
    private val executor = Executors.newFixedThreadPool(8)

    private var boot = false

    private val writeExchangeName = "rpc.write"
    private val readExchangeName = "rpc.read"

    override fun boot() {

        // A second boot returns early, so settings changed afterwards never reach the client.
        if (boot) {
            return
        }

        if (routingKey.isEmpty()) {
            throw BootTunnelException("routingKey required")
        }

        // Both exchanges are declared in every mode. ModeServer reads rpc.read and writes
        // rpc.write; any other mode swaps them, so two ends with different modes face each other.
        client.declareExchange(readExchangeName, true)
        client.declareExchange(writeExchangeName, true)

        client.setReadExchangeName(getReadTopic())
        client.setQueueName(queue)

        client.setWriteExchangeName(getWriteTopic())
        client.setRoutingKey(routingKey)

        // Example: routingKey "svc" with responseRoutingKey "svc.r1" reads on "svc.r1"; with no
        // responseRoutingKey it reads on "svc".
        val finalReadRoutingKey = responseRoutingKey ?: routingKey
        client.setReadRoutingKey(finalReadRoutingKey)

        client.boot { buf ->
            processInMessage(buf)
        }

        boot = true
    }

    private fun getLogPrefix(): String {
        return "$mode|$routingKey|${responseRoutingKey ?: ""}|$queue"
    }

    private fun getReadTopic(): String {
        return when (mode) {
            Tunnel.ModeServer -> readExchangeName
            else -> writeExchangeName
        }
    }

    private fun getWriteTopic(): String {
        return when (mode) {
            Tunnel.ModeServer -> writeExchangeName
            else -> readExchangeName
        }
    }

    override fun read(): BlockingQueue<Packet> {
        return inMessageQueue
    }

    override fun write(packet: Packet) {
        try {
            // A publish that throws reaches the worker's uncaught-exception handler, which prints it.
            executor.execute {
                when (packet) {
                    is Request -> {
                        // The key is stamped only when it differs from routingKey; otherwise the
                        // request carries no reply key.
                        val finalRoutingKey = responseRoutingKey ?: routingKey
                        if (finalRoutingKey != routingKey) {
                            packet.responseRoutingKey = finalRoutingKey
                        }
                        logger.debug("write request: {}", packet.toJson())
                        client.publish(packet.toPacket())
                    }
                    is Response -> {
                        val finalRoutingKey = packet.responseRoutingKey
                        // Without a reply key, the response goes out under this tunnel's own
                        // routingKey.
                        if (finalRoutingKey != null) {
                            client.publish(finalRoutingKey, packet.toPacket())
                        } else {
                            client.publish(packet.toPacket())
                        }
                    }
                }
            }
        } catch (e: Exception) {
            when (e) {
                is RejectedExecutionException, is NullPointerException -> {
                    logger.error("${getLogPrefix()} - submit write task error: {}", e.message)
                    e.printStackTrace()
                }
                else -> throw e
            }
        }
    }

    private fun processInMessage(bytes: ByteArray) {
        try {
            val content = String(bytes, Charsets.UTF_8)
            logger.trace("${getLogPrefix()} - enqueue / {}: {}", inMessageQueue.size, content)
            // A parse failure is logged and that message is dropped, so one bad payload does not
            // stop the consumer.
            inMessageQueue.put(Packet.parse(bytes))
        } catch (e: Exception) {
            logger.error("${getLogPrefix()} - enqueue error: {}", e.message)
            e.printStackTrace()
        }
    }

    /**
     * Reports the current inbound backlog.
     */
    override fun debug(): Map<String, Any>? {
        val data = LinkedHashMap<String, Any>()
        data["in_message_queue.size"] = inMessageQueue.size
        return data
    }


}
