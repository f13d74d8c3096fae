/*
 * With no arguments a is 2 and b is 3, so it prints 5 for calculator.add and "ababab" for
 * text.repeat, since b also serves as the repeat count.
 */
package com.ixlanex.rpc

import com.ixlanex.rpc.function.Function
import com.ixlanex.rpc.function.FunctionRunner
import com.ixlanex.rpc.function.Param
import com.ixlanex.rpc.tunnel.DirectTunnel
import com.ixlanex.rpc.tunnel.DuplexQueue
import com.ixlanex.rpc.tunnel.Tunnel
import kotlin.system.exitProcess

interface Calculator {
    @Function(name = "calculator.add")
    fun add(@Param("a") a: Int, @Param("b") b: Int): Int
}

/**
 * A Server and a Client joined in-process by a DirectTunnel pair: a bound interface called
 * through ClientProxy, a FunctionRunner called by name, and a ping.
 */
fun main(args: Array<String>) {
    // A non-numeric argument makes toInt throw NumberFormatException.
    val a = args.getOrNull(0)?.toInt() ?: 2
    val b = args.getOrNull(1)?.toInt() ?: 3

    val queue = DuplexQueue()
    val server = Server(DirectTunnel(Tunnel.ModeServer, queue))
    server.bind(Calculator::class.java, object : Calculator {
        override fun add(a: Int, b: Int) = a + b
    })
    // Params arrive untyped and are cast here; a missing key gives null and fails the cast.
    server.registerFunction("text.repeat", FunctionRunner { params ->
        (params["text"] as String).repeat(params["times"] as Int)
    })
    server.boot()

    val client = Client(DirectTunnel(Tunnel.ModeClient, queue))
    client.boot()

    val calculator = ClientProxy.create(client, Calculator::class.java)
    println("calculator.add($a, $b) = ${calculator.add(a, b)}")
    println("text.repeat(ab, $b) = ${client.invoke("text.repeat", mapOf("text" to "ab", "times" to b))}")
    println("ping: ${client.ping()}")
    // Exits the process explicitly, even if threads started by server or client are still running.
    exitProcess(0)
}
