/*
 * Runs Client and Server pairs across real brokers: AMQP tunnels meeting on a per-test routing
 * key, MQTT tunnels on one URI, and an MQTT server reached through a local TCP relay that the test
 * cuts to force a reconnect. Each test builds its server with addServer and checks the sum that
 * "add" returns.
 */
package com.ixlanex.rpc

import com.ixlanex.base.common.mq.AMQPClient
import com.ixlanex.rpc.packet.Request
import com.ixlanex.rpc.tunnel.AmqpTunnel
import com.ixlanex.rpc.tunnel.MqttTunnel
import com.ixlanex.rpc.tunnel.Tunnel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Needs RabbitMQ and Mosquitto; the environment settings below default to this machine.
 */
class BrokerTunnelTest {
    private fun setting(name: String, default: String) = System.getenv(name) ?: default

    private val amqpHost = setting("RPC_AMQP_HOST", "127.0.0.1")
    private val amqpPort = setting("RPC_AMQP_PORT", "5672").toInt()
    private val amqpUsername = setting("RPC_AMQP_USERNAME", "guest")
    private val amqpPassword = setting("RPC_AMQP_PASSWORD", "guest")
    private val mqttHost = setting("RPC_MQTT_HOST", "127.0.0.1")
    private val mqttPort = setting("RPC_MQTT_PORT", "1883").toInt()
    private val mqttUri = "tcp://$mqttHost:$mqttPort"
    private val mqttUsername = setting("RPC_MQTT_USERNAME", "")
    private val mqttPassword = setting("RPC_MQTT_PASSWORD", "")

    private fun amqpTunnel(mode: Int, routingKey: String): AmqpTunnel {
        val tunnel = AmqpTunnel(mode, amqpHost, amqpPort, "/", amqpUsername, amqpPassword)
        tunnel.routingKey = routingKey
        return tunnel
    }

    @Test
    fun amqpTunnelsCarryFramedAndLegacyCalls() {
        // A random key keeps this run's messages apart from other runs on a shared broker.
        val routingKey = "test." + UUID.randomUUID()
        val responseRoutingKey = "$routingKey.reply"
        addServer(amqpTunnel(Tunnel.ModeServer, routingKey)).boot()
        val clientTunnel = amqpTunnel(Tunnel.ModeClient, routingKey)
        // Replies travel under a key of their own, which the extra listener below also binds to.
        clientTunnel.responseRoutingKey = responseRoutingKey
        val client = Client(clientTunnel)
        client.boot()

        // A second reader of the replies sees how each one crossed the broker.
        val replies = LinkedBlockingQueue<ByteArray>()
        // With no queue name set, boot declares a broker-named exclusive queue, so this listener
        // gets its own copy of each reply; it never publishes, hence the empty write exchange.
        val listener = AMQPClient(amqpHost, amqpPort, "/", amqpUsername, amqpPassword, "rpc.write", "")
        listener.setReadRoutingKey(responseRoutingKey)
        listener.boot { replies.put(it) }

        assertEquals(5, client.invoke("add", mapOf("a" to 2, "b" to 3)))
        // poll waits up to 5 s and gives null on timeout, so a missing reply fails at !!; 0x1B is
        // also the first magic byte in Message's frame.
        assertEquals(0x1B, replies.poll(5, TimeUnit.SECONDS)!![0].toInt())
        // The next request goes as bare JSON, and its reply is expected to start with '{' too.
        client.writeLegacyRequestPacket = true
        assertEquals(9, client.invoke("add", mapOf("a" to 4, "b" to 5)))
        assertEquals('{'.code, replies.poll(5, TimeUnit.SECONDS)!![0].toInt())
    }

    @Test
    fun failedAmqpPublishIsPrinted() {
        val tunnel = amqpTunnel(Tunnel.ModeClient, "test." + UUID.randomUUID())
        tunnel.boot()
        // A request without a method fails to encode inside the publish task.
        assertTrue(printedWithin3s("PacketEncodeException") { tunnel.write(Request().apply { id = "1" }) })
    }

    @Test
    fun mqttTunnelsCarryCalls() {
        addServer(MqttTunnel(mqttUri, mqttUsername, mqttPassword)).boot()
        val client = Client(MqttTunnel(mqttUri, mqttUsername, mqttPassword))
        client.boot()
        assertEquals(7, client.invoke("add", mapOf("a" to 3, "b" to 4)))
    }

    @Test
    fun mqttServerAnswersAfterItsConnectionsDrop() {
        // A relay to the broker whose connections the test closes, as a brief outage would.
        val relay = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        // Holds every relayed socket for the cut; copy-on-write lets the accept thread add while
        // the test thread iterates.
        val sockets = CopyOnWriteArrayList<Socket>()
        // Copies one direction until EOF or error, then closes both sockets so the pipe running
        // the other way ends too.
        fun pipe(from: Socket, to: Socket) = thread(isDaemon = true) {
            runCatching { from.getInputStream().transferTo(to.getOutputStream()) }
            from.close()
            to.close()
        }
        // Each connection to the relay gets a fresh broker connection joined by two pipes; the
        // endless loop runs as a daemon.
        thread(isDaemon = true) {
            while (true) {
                val inner = relay.accept()
                val outer = Socket(mqttHost, mqttPort)
                sockets += listOf(inner, outer)
                pipe(inner, outer)
                pipe(outer, inner)
            }
        }
        // Only the server goes through the relay, so the cut below drops its broker link and not
        // the client's.
        addServer(MqttTunnel("tcp://127.0.0.1:${relay.localPort}", mqttUsername, mqttPassword)).boot()
        val client = Client(MqttTunnel(mqttUri, mqttUsername, mqttPassword))
        // Bounds each call, so one sent while the server is away fails with a timeout instead of
        // hanging.
        client.maxExecutionTime = 3000
        client.boot()
        assertEquals(3, client.invoke("add", mapOf("a" to 1, "b" to 2)))

        sockets.forEach { it.close() }
        // Paho waits 1 s before reconnecting and doubles the wait after each failed try.
        val answer = (1..10).firstNotNullOfOrNull { runCatching { client.invoke("add", mapOf("a" to 5, "b" to 6)) }.getOrNull() }
        // firstNotNullOfOrNull stops at the first call that returns; if all ten fail, answer is
        // null and this fails, showing how many sockets the relay had opened.
        assertEquals(11, answer, "relay sockets: ${sockets.size}")
    }
}
