/*
 * Carries calls over a Vert.x event bus and over plain HTTP, and checks that failed sends are
 * printed to stderr. The HTTP test has a JDK HttpServer parse each posted body with Packet.parse,
 * pass it to Server.processPacket and write back the reply's toPacket bytes. addServer and
 * printedWithin3s at the end are shared with the broker tests.
 */
package com.ixlanex.rpc

import com.ixlanex.rpc.function.FunctionRunner
import com.ixlanex.rpc.packet.Packet
import com.ixlanex.rpc.packet.Request
import com.ixlanex.rpc.packet.Response
import com.ixlanex.rpc.packet.VertxRequestMessageCodec
import com.ixlanex.rpc.packet.VertxResponseMessageCodec
import com.ixlanex.rpc.tunnel.HttpClientTunnel
import com.ixlanex.rpc.tunnel.NullTunnel
import com.ixlanex.rpc.tunnel.Tunnel
import com.ixlanex.rpc.tunnel.VertxEventBusTunnel
import com.sun.net.httpserver.HttpServer
import io.vertx.core.Vertx
import io.vertx.core.VertxOptions
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.TimeUnit

class VertxHttpTunnelTest {
    @Test
    fun eventBusTunnelsCarryCallAndPing() {
        val vertx = Vertx.vertx()
        val eventBus = vertx.eventBus()
        // Default codecs let Request and Response objects travel on the bus; both tunnels use the
        // address "calc".
        eventBus.registerDefaultCodec(Request::class.java, VertxRequestMessageCodec())
        eventBus.registerDefaultCodec(Response::class.java, VertxResponseMessageCodec())
        addServer(VertxEventBusTunnel(Tunnel.ModeServer, eventBus, "calc")).boot()
        val client = Client(VertxEventBusTunnel(Tunnel.ModeClient, eventBus, "calc"))
        client.boot()
        try {
            assertEquals(5, client.invoke("add", mapOf("a" to 2, "b" to 3)))
            // The ping reply's "tunnel.debug" entry shows the tunnel's inbound queue empty once
            // the call is served.
            assertEquals(mapOf("in_message_queue.size" to 0), client.ping()!!["tunnel.debug"])
        } finally {
            vertx.close()
        }
    }

    @Test
    fun fullEventBusTunnelQueueLeavesEventLoopFree() {
        // A single event loop: had the full tunnel blocked it, the probe below could not be
        // answered.
        val vertx = Vertx.vertx(VertxOptions().setEventLoopPoolSize(1))
        val eventBus = vertx.eventBus()
        eventBus.registerDefaultCodec(Request::class.java, VertxRequestMessageCodec())
        val tunnel = VertxEventBusTunnel(Tunnel.ModeServer, eventBus, "full")
        tunnel.boot()
        eventBus.consumer<String>("probe") { it.reply("free") }
        try {
            // One more request than the 1000 the tunnel keeps, sent to "full.server" with no
            // Server draining it.
            repeat(1001) { eventBus.send("full.server", Request().apply { id = "$it"; method = "add" }) }
            val reply = eventBus.request<String>("probe", "").toCompletionStage().toCompletableFuture()
            assertEquals("free", reply.get(3, TimeUnit.SECONDS).body())
            // read() exposes the held queue: capped at 1000, the extra request not kept.
            assertEquals(1000, tunnel.read().size)
        } finally {
            tunnel.read().clear()
            vertx.close()
        }
    }

    @Test
    fun httpClientTunnelReachesServerEndpoint() {
        // This server is never booted; the HTTP handler calls processPacket on it directly.
        val server = addServer(NullTunnel())
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/rpc") { exchange ->
            val reply = server.processPacket(Packet.parse(exchange.requestBody.readBytes()))!!.toPacket()
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        http.start()
        // The port is the one the HTTP server took when bound to 0.
        val client = Client(HttpClientTunnel("http://127.0.0.1:${http.address.port}/rpc"))
        client.boot()
        try {
            assertEquals(7, client.invoke("add", mapOf("a" to 3, "b" to 4)))
            assertTrue(client.ping()!!["pong"] is Long)
        } finally {
            http.stop(0)
        }
    }

    @Test
    fun failedHttpPostIsPrinted() {
        // Takes a free port and closes it at once, so the POST goes to a port with nothing
        // listening.
        val tunnel = HttpClientTunnel("http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/rpc")
        tunnel.boot()
        assertTrue(printedWithin3s("Connection refused") { tunnel.write(Request().apply { id = "1"; method = "add" }) })
    }
}

/**
 * A server on tunnel with the function "add", which sums its params a and b.
 */
internal fun addServer(tunnel: Tunnel): Server {
    val server = Server(tunnel)
    server.registerFunction("add", FunctionRunner { params -> (params["a"] as Int) + (params["b"] as Int) })
    return server
}

/**
 * Whether text reaches System.err within 3 s of running block.
 */
internal fun printedWithin3s(text: String, block: () -> Unit): Boolean {
    val caught = ByteArrayOutputStream()
    val stderr = System.err
    // System.err is swapped for the whole process, so prints from any thread are caught; autoflush
    // makes each println visible at once.
    System.setErr(PrintStream(caught, true))
    try {
        block()
        // The 3 s count starts once block returns.
        val deadline = System.currentTimeMillis() + 3000
        while (text !in caught.toString() && System.currentTimeMillis() < deadline) Thread.sleep(50)
    } finally {
        System.setErr(stderr)
    }
    // Checked again after restoring stderr, covering text printed during the last sleep.
    return text in caught.toString()
}
