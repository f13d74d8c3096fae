/*
 * Sends each written packet as the binary body of a POST to one fixed endpoint, then parses the
 * response body into a packet that the reader takes from read(). boot builds the shared client
 * from the three timeout fields, so set them before calling boot; changes made after boot are
 * ignored. boot must also run before write, because httpClient is lateinit and reading it earlier
 * throws. Results reach the caller only through the bounded queue.
 */
package com.ixlanex.rpc.tunnel

import com.ixlanex.rpc.packet.Packet
import org.apache.commons.io.IOUtils
import org.apache.http.client.config.RequestConfig
import org.apache.http.client.entity.EntityBuilder
import org.apache.http.client.methods.HttpPost
import org.apache.http.impl.client.CloseableHttpClient
import org.apache.http.impl.client.HttpClientBuilder
import org.slf4j.LoggerFactory
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.BlockingQueue
import java.util.concurrent.Executors

class HttpClientTunnel(private val serverEndpoint: String) : Tunnel {
    private val logger = LoggerFactory.getLogger(HttpClientTunnel::class.java)
    private var inMessageQueue = ArrayBlockingQueue<Packet>(1000, true)
    private val executor = Executors.newFixedThreadPool(8)
    /**
     * These are milliseconds, as the Apache HttpClient request config takes them: the time allowed
     * to open a connection, to lease one from the pool, and the longest wait between bytes of a
     * response.
     */
    var connectTimeout = 3000
    var connectionRequestTimeout = 1000
    var socketTimeout = 500
    private lateinit var httpClient: CloseableHttpClient
    private var boot = false

    override fun boot() {
        if (boot) {
            return
        }

        val config = RequestConfig.custom().
            setConnectTimeout(connectTimeout).
            setConnectionRequestTimeout(connectionRequestTimeout).
            setSocketTimeout(socketTimeout).
            build()
        httpClient = HttpClientBuilder.create().setDefaultRequestConfig(config).build()

        boot = true
    }

    override fun read(): BlockingQueue<Packet> {
        return inMessageQueue
    }

    override fun write(packet: Packet) {
        // Requests run on an 8-thread pool, so responses can be queued in a different order from
        // the writes.
        // execute, not submit: a failed request reaches the worker's uncaught-exception handler,
        // which prints it, rather than a Future that nobody reads.
        executor.execute {
            val httpPost = HttpPost(serverEndpoint)
            val entityBuilder = EntityBuilder.create()
            entityBuilder.setBinary(packet.toPacket())
            httpPost.entity = entityBuilder.build()
            // use closes the response even when parsing throws, which releases its connection for
            // the next request.
            httpClient.execute(httpPost).use { response ->
                if (null != response.entity) {
                    val entity = response.entity
                    if (null != entity.content) {
                        val bytes = IOUtils.toByteArray(entity.content)
                        val responsePacket = Packet.parse(bytes)

                        // put blocks this worker while all 1000 slots are full, until read()
                        // drains one; a response with no entity or no content adds nothing.
                        inMessageQueue.put(responsePacket)
                    }
                }
            }
        }
    }

    override fun debug(): Map<String, Any>? {
        return null
    }
}
