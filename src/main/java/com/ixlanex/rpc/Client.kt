/*
 * Makes blocking RPC calls over a Tunnel: invoke registers a Request under a generated id, writes
 * it on a pool thread and waits on a latch. A daemon reader thread polls the tunnel's queue and
 * hands each Response to a second pool, which finds the request by id, sets its status, runs its
 * callback and unregisters it. Meanwhile a timer sweep drops requests left pending too long.
 * boot() must run before invoke, and close() stops the threads.
 */
package com.ixlanex.rpc

import com.ixlanex.base.common.exception.BaseException
import com.ixlanex.base.common.util.Util
import com.ixlanex.rpc.packet.Packet
import com.ixlanex.rpc.packet.Request
import com.ixlanex.rpc.packet.RequestCallback
import com.ixlanex.rpc.packet.Response
import com.ixlanex.rpc.tunnel.Tunnel
import org.slf4j.LoggerFactory
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class Client(private var tunnel: Tunnel) {
    internal val logger = LoggerFactory.getLogger(Client::class.java)

    // request map
    internal val requestRegistry: MutableMap<String, Request> = ConcurrentHashMap()

    // request id
    private val timeFormatter = SimpleDateFormat("yyyyMMddHHmmss")
    private val idCounter = AtomicInteger(0)

    // executor; daemon threads, so a client never keeps the process alive
    private val daemonThreads = ThreadFactory { Thread(it).apply { isDaemon = true } }
    /**
     * Cast so that boot can set the keep-alive and core-thread timeout, which ExecutorService
     * lacks.
     */
    private val writeExecutor = Executors.newFixedThreadPool(2, daemonThreads) as ThreadPoolExecutor
    /**
     * Runs response callbacks off the reader thread, so polling is not stalled.
     */
    private val responseProcessor = Executors.newFixedThreadPool(2, daemonThreads)
    private val timer by lazy { Timer(true) }
    /**
     * Volatile so that the reader thread's loop sees a stop set by close().
     */
    @Volatile private var closed = false

    // max execution time
    var maxExecutionTime: Long = 5000

    var writeLegacyRequestPacket = false

    // -------------------- inner functions --------------------
    private val innerFunctionPing = "_.ping"
    // -------------------- inner functions --------------------

    fun boot() {
        // Booted first because loopRead takes the tunnel's read queue.
        tunnel.boot()

        loopRead()
        checkRequestQueue()

        // Idle write threads, core ones included, end after 60 s, and later submits start new
        // ones.
        writeExecutor.setKeepAliveTime(60, TimeUnit.SECONDS)
        writeExecutor.allowCoreThreadTimeOut(true)
    }

    /**
     * Stops the reader thread, the sweep and both pools. The tunnel is left as it is.
     */
    fun close() {
        closed = true
        timer.cancel()
        writeExecutor.shutdown()
        responseProcessor.shutdown()
    }

    /**
     * Builds 14 digits of time to the second plus a six-digit count, so a count of 42 ends the id
     * in 000042.
     */
    private fun generateId(): String {
        val time = synchronized(timeFormatter) { timeFormatter.format(Date()) }
        val idCount = idCounter.incrementAndGet()
        // When the count reaches 999999 it is reset, so the next id ends in 000001.
        idCounter.compareAndSet(999999, 0)

        return String.format("%s%06d", time, idCount)
    }

    fun invoke(name: String, args: Map<String, Any?>): Any? {
        val request = Request()
        request.method = name
        request.params = args

        return invoke(request)
    }

    fun invoke(name: String, vararg args: Any): Any? {
        val request = Request()
        request.method = name
        request.args = args.toList()

        return invoke(request)
    }

    fun invoke(request: Request): Any? {
        val countDownLatch = CountDownLatch(1)
        var result: Any? = null
        request.callback = object : RequestCallback {
            override fun onFail(code: Int, message: String?) {
                logger.trace("fail: {}, {}", code, message)
                result = InvokeException(code, message ?: "")
                countDownLatch.countDown()
            }

            override fun onSuccess(data: Any?) {
                result = data
                if (data != null)
                    logger.trace("success: {}", Util.jsonEncode(data))
                else
                    logger.trace("success")

                countDownLatch.countDown()
            }
        }

        // Set before registering, since responses are matched by id and the sweep ages requests by
        // requestTime.
        request.id = generateId()
        request.requestTime = System.currentTimeMillis()
        // register to registry
        requestRegistry[request.id] = request

        writeExecutor.submit {
            logger.info("write request: " + request.id)
            if (writeLegacyRequestPacket) request.isLegacy = true
            // A failed write fails the call at once instead of leaving it to time out.
            try {
                tunnel.write(request)
            } catch (e: Exception) {
                request.callback?.onFail(-1, e.message)
            }
        }

        try {
            // An interrupt ends the wait early and is then reported the same as a timeout, with the
            // thread's interrupt flag set again.
            countDownLatch.await(maxExecutionTime, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        }

        // Checked before the count, so a failed call throws its InvokeException rather than a
        // timeout.
        if (result is Throwable) throw result as Throwable
        // A timed-out request stays registered until it is swept. A late response still runs its
        // callback, which nobody is waiting on.
        if (countDownLatch.count != 0L) throw BaseException("timeout")

        return result
    }

    fun ping(): Map<*, *>? {
        return invoke(innerFunctionPing) as? Map<*, *>
    }

    /**
     * One daemon thread polls until close(); an exception is logged and polling continues rather
     * than ending the thread.
     */
    private fun loopRead() {
        Thread {
            val queue = tunnel.read()
            val counter = AtomicInteger()

            while (!closed) {
                try {
                    // The 50 ms timeout lets an idle loop notice closed quickly.
                    val packet = queue.poll(50, TimeUnit.MILLISECONDS)
                    if (packet != null) processPacket(packet)

                    // Logs every 60th poll, about every 3 s when the queue is idle.
                    if (counter.incrementAndGet().also { counter.compareAndSet(999999, 0) } % 60 == 0)
                        logger.trace("polling {}", counter.get())
                } catch (e: Exception) {
                    logger.error("queue poll exception: {}", e.message)
                    e.printStackTrace()
                }
            }
        }.apply { isDaemon = true }.start()
    }

    /**
     * Runs every 30 s after a 1 s delay and removes requests older than maxExecutionTime whose
     * status is at most StatusPending. A timed-out request may therefore stay registered for up to
     * about 30 s more.
     */
    private fun checkRequestQueue() {
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                val now = System.currentTimeMillis()
                requestRegistry.forEach { (id: String, request: Request) ->
                    if (now - request.requestTime > maxExecutionTime && request.status <= Request.StatusPending) {
                        logger.trace("timeout, remove request: {}", id)
                        requestRegistry.remove(id)
                    }
                }
            }
        }, 1000, 30000)
    }

    /**
     * Only Responses are handled, on responseProcessor, and the return value is null in every
     * case.
     */
    fun processPacket(packet: Packet): Response? {
        logger.trace("process packet: {}", packet.toJson())

        // server not support request call
        if (packet is Request) {

        } else if (packet is Response) {
            responseProcessor.submit {
                processResponse(packet)
            }
        }

        return null
    }

    /**
     * Code 0 means success, and any other code fails the call with the response's message.
     * Unregistered ids, such as requests already swept, are only logged.
     */
    private fun processResponse(response: Response) {
        val id = response.id
        val code = response.code

        if (requestRegistry.containsKey(id)) {
            logger.info("call request callback: " + id)
            val request = requestRegistry[id]!!
            request.responseTime = System.currentTimeMillis()
            if (code == 0) {
                request.status = Request.StatusSuccess

                request.callback?.onSuccess(response.data)
            } else {
                request.status = Request.StatusFail
                request.callback?.onFail(code, response.message)
            }

            requestRegistry.remove(id)

        } else {
            logger.trace("invalid response id: " + response.id)
        }
    }
}
