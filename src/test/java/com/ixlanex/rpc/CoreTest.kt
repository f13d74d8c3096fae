/*
 * Drives Server and Client in-process over two DirectTunnels sharing one DuplexQueue, so no broker
 * is involved. Functions are registered as FunctionRunner lambdas, as a bound annotated interface,
 * or as one method of a target object, then called by name, through ClientProxy, or locally with
 * server.invoke. Tests that boot register their functions first.
 */
package com.ixlanex.rpc

import com.ixlanex.base.common.exception.BaseException
import com.ixlanex.rpc.function.CoreFunction
import com.ixlanex.rpc.function.Function
import com.ixlanex.rpc.function.FunctionRunner
import com.ixlanex.rpc.function.Param
import com.ixlanex.rpc.tunnel.DirectTunnel
import com.ixlanex.rpc.tunnel.DuplexQueue
import com.ixlanex.rpc.tunnel.NullTunnel
import com.ixlanex.rpc.tunnel.Tunnel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class CoreTest {
    interface Calc {
        @Function(name = "add")
        fun add(@Param("a") a: Int, @Param("b") b: Int): Int

        @Function(name = "fail")
        fun fail(@Param("message") message: String): String
    }

    /**
     * fail carries no annotations here, yet answers under its name after bind(Calc, ...), so the
     * interface's annotations are the ones read.
     */
    class CalcImpl : Calc {
        @Function(name = "add")
        override fun add(@Param("a") a: Int, @Param("b") b: Int) = a + b
        override fun fail(message: String): String = throw IllegalStateException(message)
    }

    interface Unannotated {
        fun add(a: Int, b: Int): Int
    }

    interface UnnamedParam {
        @Function(name = "negate")
        fun negate(a: Int): Int
    }

    /**
     * Both DirectTunnels share this queue; it is the only link between client and server.
     */
    private val queue = DuplexQueue()
    private val server = Server(DirectTunnel(Tunnel.ModeServer, queue))
    private val client = Client(DirectTunnel(Tunnel.ModeClient, queue))

    private fun boot() {
        server.boot()
        client.boot()
    }

    @Test
    fun functionRunnerIsCalledByNameAndRegisteredOnce() {
        val runner = FunctionRunner { params -> (params["a"] as Int) * (params["b"] as Int) }
        server.registerFunction("multiply", runner)
        // Registering the same name twice throws RegisterFunctionException.
        assertThrows<RegisterFunctionException> { server.registerFunction("multiply", runner) }
        boot()
        assertEquals(12, client.invoke("multiply", mapOf("a" to 3, "b" to 4)))
    }

    @Test
    fun boundInterfaceIsCalledThroughProxyPositionallyAndByName() {
        server.bind(Calc::class.java, CalcImpl())
        boot()
        assertEquals(5, ClientProxy.create(client, Calc::class.java).add(2, 3))
        assertEquals(7, ClientProxy.create(client, Calc::class.java, true).add(3, 4))
    }

    @Test
    fun targetFunctionIsCalledWithNamedParams() {
        server.registerFunction("add", CalcImpl(), Calc::class.java)
        boot()
        // Params given in reverse order still bind by name: 5 + 4 = 9.
        assertEquals(9, client.invoke("add", mapOf("b" to 4, "a" to 5)))
    }

    @Test
    fun failuresReachTheCaller() {
        server.bind(Calc::class.java, CalcImpl())
        server.registerFunction("slow", FunctionRunner { Thread.sleep(1000) })
        boot()
        val failed = assertThrows<InvokeException> { client.invoke("fail", mapOf("message" to "boom")) }
        assertEquals("boom", failed.message)
        // An unknown name also arrives as InvokeException, carrying the server's text.
        val unknown = assertThrows<InvokeException> { client.invoke("nope", mapOf<String, Any>()) }
        assertEquals("function nope not exists", unknown.message)
        // 200 is well below the 1000 ms sleep, so the client stops waiting and throws "timeout".
        client.maxExecutionTime = 200
        assertEquals("timeout", assertThrows<BaseException> { client.invoke("slow", mapOf<String, Any>()) }.message)
    }

    @Test
    fun pingReturnsPong() {
        boot()
        assertTrue(client.ping()!!["pong"] is Long)
    }

    @Test
    fun serverInvokeReturnsDataOrThrows() {
        server.bind(Calc::class.java, CalcImpl())
        assertEquals(3, server.invoke("add", mapOf("a" to 1, "b" to 2)))
        val failed = assertThrows<InvokeException> { server.invoke("fail", mapOf("message" to "boom")) }
        // Locally the message gains the prefix "invoke [fail] fail: ", unlike the bare "boom" a
        // remote caller sees.
        assertEquals("invoke [fail] fail: boom", failed.message)
    }

    @Test
    fun paramNamesAreListedAndRequired() {
        server.bind(Calc::class.java, CalcImpl())
        // Names come back in declaration order from both the server and the interface lookup.
        assertEquals(listOf("a", "b"), server.getFunctionParams("add").map { it.name })
        assertEquals(listOf("message"), CoreFunction.getParametersOfFunction("fail", Calc::class.java).map { it.name })
        assertThrows<BindException> { server.bind(Unannotated::class.java, Any()) }
        assertThrows<BindException> { server.bind(UnnamedParam::class.java, Any()) }
    }

    @Test
    fun clientThreadsAreDaemonsThatCloseEnds() {
        val before = Thread.getAllStackTraces().keys
        // With a 100 limit the call below is expected to throw rather than return; it makes the
        // client start the threads counted next.
        val client = Client(NullTunnel())
        client.maxExecutionTime = 100
        client.boot()
        assertThrows<BaseException> { client.invoke("calc.add", 1, 2) }
        // The reader, the sweep's timer and a writer.
        val started = Thread.getAllStackTraces().keys - before
        // At least three new threads, all daemons, so none of them holds the JVM open.
        assertTrue(started.size >= 3 && started.all { it.isDaemon })
        client.close()
        // Each join waits up to 2 s, so a thread that close failed to stop is caught below.
        started.forEach { it.join(2000) }
        assertTrue(started.none { it.isAlive })
    }
}
