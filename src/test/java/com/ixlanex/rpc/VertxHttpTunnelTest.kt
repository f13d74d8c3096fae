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
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.InetSocketAddress

class VertxHttpTunnelTest {
    private fun server(tunnel: Tunnel): Server {
        val server = Server(tunnel)
        server.registerFunction("add", FunctionRunner { params -> (params["a"] as Int) + (params["b"] as Int) })
        return server
    }

    @Test
    fun eventBusTunnelsCarryCallAndPing() {
        val vertx = Vertx.vertx()
        val eventBus = vertx.eventBus()
        eventBus.registerDefaultCodec(Request::class.java, VertxRequestMessageCodec())
        eventBus.registerDefaultCodec(Response::class.java, VertxResponseMessageCodec())
        server(VertxEventBusTunnel(Tunnel.ModeServer, eventBus, "calc")).boot()
        val client = Client(VertxEventBusTunnel(Tunnel.ModeClient, eventBus, "calc"))
        client.boot()
        try {
            assertEquals(5, client.invoke("add", mapOf("a" to 2, "b" to 3)))
            assertEquals(mapOf("in_message_queue.size" to 0), client.ping()!!["tunnel.debug"])
        } finally {
            vertx.close()
        }
    }

    @Test
    fun httpClientTunnelReachesServerEndpoint() {
        val server = server(NullTunnel())
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/rpc") { exchange ->
            val reply = server.processPacket(Packet.parse(exchange.requestBody.readBytes()))!!.toPacket()
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        http.start()
        val client = Client(HttpClientTunnel("http://127.0.0.1:${http.address.port}/rpc"))
        client.boot()
        try {
            assertEquals(7, client.invoke("add", mapOf("a" to 3, "b" to 4)))
            assertTrue(client.ping()!!["pong"] is Long)
        } finally {
            http.stop(0)
        }
    }
}
