/*
 * Routes RPC requests to registered handlers and sends each response back through a Tunnel;
 * requests arrive from the tunnel's read queue or from in-process invoke calls. Handlers are
 * either FunctionRunner objects or reflective FunctionProvider entries built from @Function and
 * @Param annotations, and they live in two concurrent maps that registration and request threads
 * share. boot starts the tunnel and a reader thread that passes each packet to processPacket.
 * processPacket answers pings inline and otherwise runs processRequest on a 32-thread pool under a
 * time limit, while responses are written on a separate 2-thread pool.
 */
package com.ixlanex.rpc

import com.ixlanex.base.common.exception.BaseException
import com.ixlanex.base.common.util.Util
import com.ixlanex.rpc.function.Function
import com.ixlanex.rpc.function.FunctionParam
import com.ixlanex.rpc.function.FunctionProvider
import com.ixlanex.rpc.function.FunctionRunner
import com.ixlanex.rpc.function.Param
import com.ixlanex.rpc.packet.Packet
import com.ixlanex.rpc.packet.Request
import com.ixlanex.rpc.packet.Response
import com.ixlanex.rpc.tunnel.NullTunnel
import com.ixlanex.rpc.tunnel.Tunnel

import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import org.apache.commons.lang3.exception.ExceptionUtils
import org.slf4j.LoggerFactory
import org.springframework.core.annotation.AnnotationUtils

class Server(private var tunnel: Tunnel) {
    private val logger = LoggerFactory.getLogger(Server::class.java)
    /**
     * processRequest checks this map before the provider map, so a name registered in both is
     * served by the runner.
     */
    private val functionRunnerRegistry = ConcurrentHashMap<String, FunctionRunner>()
    /**
     * Filled by registerFunction(name, target, iface) and by bind; getFunctionProvider and
     * getFunctionParams read only this map.
     */
    private val functionProviderRegistry = ConcurrentHashMap<String, FunctionProvider>()
    /**
     * After boot, idle writer threads exit after 60 seconds, and a later submit starts new ones.
     */
    private val writeExecutor = Executors.newFixedThreadPool(2) as ThreadPoolExecutor
    /**
     * A fixed pool queues any request beyond 32 running ones until a thread frees up.
     */
    private val requestProcessor = Executors.newFixedThreadPool(32) as ThreadPoolExecutor
    private val canceller = Executors.newScheduledThreadPool(16)
    /**
     * Seconds processPacket waits for a result; the task itself is cancelled 3 seconds later, so
     * the default 5 gives up waiting at 5s and interrupts at 8s.
     */
    var maxExecutionTime: Int = 5
    /**
     * beforeProcessRequest answers this method name, so it never reaches the registries.
     */
    private val innerFunctionPing = "_.ping"

    /**
     * The tunnel is booted before the reader thread starts, so that thread calls tunnel.read() on
     * a booted tunnel; each call to boot starts another reader thread.
     */
    fun boot() {
        tunnel.boot()
        loopRead()
        writeExecutor.setKeepAliveTime(60, TimeUnit.SECONDS)
        writeExecutor.allowCoreThreadTimeOut(true)
    }

    /**
     * The duplicate check covers only the runner map, so a name already held by a provider is
     * accepted and then shadows it.
     */
    fun registerFunction(name: String, function: FunctionRunner) {
        if (functionRunnerRegistry.containsKey(name)) {
            throw RegisterFunctionException("function already registered: $name")
        } else {
            functionRunnerRegistry[name] = function
        }
    }

    fun registerFunction(name: String, target: Any, iface: Class<*>) {
        if (functionProviderRegistry.containsKey(name)) {
            throw RegisterFunctionException("function already registered: $name")
        }

        val functionMethod = target.javaClass.methods.firstOrNull { m ->
            val functionAnnotation = AnnotationUtils.findAnnotation(m, Function::class.java)
            functionAnnotation != null && functionAnnotation.name == name
        }

        if (functionMethod != null) {
            val parameterOrder = getParameterOrderOfFunction(name, iface)
            val functionProvider = FunctionProvider(target, functionMethod, parameterOrder)
            functionProviderRegistry[name] = functionProvider
        } else {
            throw RegisterFunctionException("function [$name] not exists in target: $target")
        }
    }

    private fun getParameterOrderOfFunction(name: String, iface: Class<*>) : MutableList<String> {
        val parameterOrder = mutableListOf<String>()
        iface.methods.forEach { method ->
            val functionAnnotation = AnnotationUtils.findAnnotation(method, Function::class.java)
            if (functionAnnotation != null && functionAnnotation.name == name) {

                method.parameters.forEach { parameter ->
                    val paramAnnotation = AnnotationUtils.findAnnotation(parameter, Param::class.java)
                    if (paramAnnotation == null) {
                        throw RegisterFunctionException("param ${parameter.name} of function [$name] must has annotation @Param")
                    } else {
                        val paramName = paramAnnotation.value
                        if (parameterOrder.contains(paramName)) {
                            throw RegisterFunctionException("function [$name] has more than one param [$paramName]")
                        }
                        parameterOrder.add(paramName)
                    }
                }
                return parameterOrder
            }
        }
        throw RegisterFunctionException("function [$name] not exists in interface: $iface")
    }

    fun bind(iface: Class<*>, target: Any) {
        iface.methods.forEach { method ->
            val functionAnnotation = AnnotationUtils.findAnnotation(method, Function::class.java)
                    ?: throw BindException("function annotation not exits in method: $method")
            val name = functionAnnotation.name
            // A duplicate or a bad @Param stops the loop partway, and methods of iface handled
            // before it stay registered.
            if (functionProviderRegistry.containsKey(name)) {
                throw RegisterFunctionException("function already registered: $name")
            }

            val parameterOrder = mutableListOf<String>()
            method.parameters.forEach { parameter ->
                val paramAnnotation = AnnotationUtils.findAnnotation(parameter, Param::class.java)
                if (paramAnnotation == null) {
                    throw BindException("param ${parameter.name} of function [$name] must has annotation @Param")
                } else {
                    val paramName = paramAnnotation.value
                    if (parameterOrder.contains(paramName)) {
                        throw BindException("function [$name] has more than one param [$paramName]")
                    }
                    parameterOrder.add(paramName)
                }
            }

            val functionProvider = FunctionProvider(target, method, parameterOrder)
            functionProviderRegistry[name] = functionProvider
        }
    }

    /**
     * Returns null for unknown names and for names registered only as runners.
     */
    fun getFunctionProvider(name: String): FunctionProvider? {
        return if (functionProviderRegistry.containsKey(name)) {
            functionProviderRegistry[name]
        } else {
            null
        }
    }

    fun getFunctionParams(name: String): List<FunctionParam> {
        val list = mutableListOf<FunctionParam>()
        val functionProvider = getFunctionProvider(name)
        if (functionProvider == null) {
            throw FunctionException("function [$name] not supported")
        } else {
            functionProvider.method.parameters.forEach { p ->
                val paramAnnotation = AnnotationUtils.findAnnotation(p, Param::class.java)
                if (paramAnnotation == null) {
                    throw FunctionException("param ${p.name} of function [$name] must has annotation @Param")
                } else {
                    val paramName = paramAnnotation.value
                    list.add(FunctionParam(paramName, p))
                }
            }
        }

        return list
    }

    private fun loopRead() {
        Thread {
            // The queue is fetched once and polled for the life of the thread.
            val queue = tunnel.read()
            val counter = AtomicInteger()
            while (true) {
                try {
                    // processPacket runs on this thread and blocks on future.get, so queued
                    // packets are handled one after another. A TimeoutException from a slow
                    // request lands in the catch below and is only logged.
                    val packet = queue.poll(50, TimeUnit.MILLISECONDS)
                    if (packet != null) {
                        processPacket(packet)
                    }
                    val readCount = counter.incrementAndGet()
                    // The counter resets to 0 once it reaches 999999. A trace line is written
                    // every 60 polls, which is about 3 seconds when the queue is empty at 50 ms
                    // per poll.
                    counter.compareAndSet(999999, 0)
                    if (readCount % 60 == 0) {
                        logger.trace("polling {}", readCount)
                    }
                } catch (e: Exception) {
                    logger.error("queue poll exception: {}", e.message)
                    e.printStackTrace()
                }
            }
        }.start()
    }

    fun invoke(functionName: String, functionParams: Map<*, *>?): Any? {
        val request = Request()
        request.method = functionName
        request.params = functionParams
        // isDirect changes only the logging in processPacket; the response is still passed to
        // writeResponse.
        request.isDirect = true
        val response = processPacket(request)
        if (response != null) {
            // A non-zero code turns into an InvokeException with code -1, and a missing message
            // shows as "[empty]".
            if (response.code != 0) {
                val message = response.message ?: "[empty]"
                throw InvokeException(-1, "invoke [$functionName] fail: $message")
            }
            return response.data
        }
        throw InvokeException(-1, "invoke [$functionName] fail")
    }

    /**
     * Non-Request packets, including Response, are ignored and yield null. For requests, a
     * TimeoutException or ExecutionException from future.get propagates to the caller.
     */
    fun processPacket(packet: Packet): Response? {
        if (!packet.isDirect) {  // ignore invoke packet
            logger.trace("process packet: {}", packet.toJson())
        } else {
            logger.trace("process packet")
        }
        if (packet is Request) {
            logger.trace("executor: {} / {} / {}", requestProcessor.activeCount, requestProcessor.completedTaskCount, requestProcessor.taskCount)
            val beforeProcessResponse = beforeProcessRequest(packet)
            if (beforeProcessResponse != null) {
                logger.trace("request processed by beforeProcessRequest")
                return beforeProcessResponse
            }

            val future = requestProcessor.submit(Callable {
                val response = processRequest(packet)
                logger.trace("process ${packet.id} done")
                response
            })
            // Fires 3 seconds after the caller stops waiting and interrupts a task that is still
            // running; a task that already finished makes cancel return false.
            canceller.schedule(Callable {
                val result = future.cancel(true)
                logger.trace("cancel task ${packet.id} : $result")
            }, (maxExecutionTime + 3).toLong(), TimeUnit.SECONDS)
            // If this times out but the task finishes before it is cancelled, processRequest still
            // writes its response to the tunnel.
            return future.get(maxExecutionTime.toLong(), TimeUnit.SECONDS)
        } else if (packet is Response) {

        }
        return null
    }

    /**
     * The ping reply reports time, executor counters and tunnel debug data with code 0, and it is
     * written to the tunnel like any other response.
     */
    private fun beforeProcessRequest(request: Request): Response? {
        if (request.method == innerFunctionPing) {
            val data = mutableMapOf<String, Any?>()
            data["pong"] = Util.time()
            data["request_executor.active_count"] = requestProcessor.activeCount
            data["request_executor.completed_task_count"] = requestProcessor.completedTaskCount
            data["request_executor.task_count"] = requestProcessor.taskCount
            data["tunnel.debug"] = tunnel.debug()
            val response = Response(request.payloadType, request.id, 0, data, null)
            writeResponse(request, response)
            return response
        }
        return null
    }

    /**
     * When the root cause is a BaseException its message wins; otherwise the direct cause's
     * message is used. For example, an InvocationTargetException from Method.invoke that wraps
     * IllegalStateException("x") yields "x".
     */
    private fun getExceptionMessage(throwable: Throwable, defaultMessage: String): String {
        return if (throwable.cause != null) {
            val rootException = ExceptionUtils.getRootCause(throwable)
            if (rootException is BaseException) {
                rootException.message ?: defaultMessage
            } else {
                throwable.cause?.message ?: defaultMessage
            }
        } else {
            throwable.message ?: defaultMessage
        }
    }

    /**
     * Every outcome, including an unknown name or a handler exception, becomes a Response that is
     * both written and returned, so callers see a code and not an exception.
     */
    private fun processRequest(request: Request): Response {
        val id = request.id
        val functionName = request.method
        var function: Any? = if (functionRunnerRegistry.containsKey(functionName)) {
            functionRunnerRegistry[functionName]
        } else if (functionProviderRegistry.containsKey(functionName)) {
            functionProviderRegistry[functionName]
        } else {
            null
        }

        val response = try {
            val data = if (function is FunctionRunner) {
                // The params map is handed over unchecked and may be null.
                function.run(request.params as Map<String, Any>?)
            } else if (function is FunctionProvider) {
                // A method with no parameters is invoked without looking at args or params.
                if (function.method.parameterCount == 0) {
                    function.method.invoke(function.target)
                } else {
                    // A positional args list in the request takes precedence over named params. An
                    // empty or unbuildable list is rejected, but a list such as [null] passes.
                    val args = request.args ?: tryToBuildFunctionArgs(function, request.params)
                    if (args.isNullOrEmpty()) {
                        throw InvokeException(-1, "function $functionName args not valid")
                    }
                    function.method.invoke(function.target, *args.toTypedArray())
                }
            } else {
                throw InvokeException(-1, "function $functionName not exists")
            }
            Response(request.payloadType, id, 0, data, null)
        } catch (e: Exception) {
            e.printStackTrace()
            val data = mutableMapOf<String, Any?>()
            // Failures carry code -1 with the stack trace in data and the message chosen by
            // getExceptionMessage.
            data["stack_trace"] = Util.getStackTrace(e)
            val message = getExceptionMessage(e, "invoke ${request.method} fail")
            Response(request.payloadType, id, -1, data, message)
        }

        // write to channel
        writeResponse(request, response)

        return response
    }

    /**
     * Maps named params to a positional list in parameterOrder; order [a,b] with {b:2, a:1, c:3}
     * gives [1,2], and the extra key is ignored. A missing key logs and returns null, which
     * processRequest reports as invalid args.
     */
    private fun tryToBuildFunctionArgs(functionProvider: FunctionProvider, functionParams: Map<*, *>?): List<Any?>? {
        if (functionParams == null) {
            return null
        }

        if (functionProvider.parameterOrder == null) {
            return null
        }

        val args = mutableListOf<Any?>()
        for (key in functionProvider.parameterOrder) {
            if (functionParams.containsKey(key)) {
                args.add(functionParams[key])
            } else {
                logger.error("could not build function args, param [$key]")
                return null
            }
        }

        return args
    }

    /**
     * No write happens for a NullTunnel. A failed write is only logged and never retried.
     */
    private fun writeResponse(request: Request, response: Response) {
        if (tunnel is NullTunnel) {
            return
        }
        val writerTask = Runnable {
            logger.info("write response: " + response.id)
            try {
                tunnel.write(response)
            } catch (e: Exception) {
                logger.error("write response fail: {}", e.message)
                e.printStackTrace()
            }
        }

        // These fields are copied before submit, and the executor's hand-off makes them visible to
        // the writer thread.
        response.isLegacy = request.isLegacy
        response.responseRoutingKey = request.responseRoutingKey
        writeExecutor.submit(writerTask)
    }

}
