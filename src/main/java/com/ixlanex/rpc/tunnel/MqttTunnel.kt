/*
 * Carries packets over an MQTT broker on the single topic rpc with QoS 1, using two connections
 * that boot opens. One connection only publishes what write passes in. The other subscribes and
 * parses each payload into the read queue. Both connect with a clean session and automatic
 * reconnect. Publishing runs on a pool, while received messages are queued on the client's
 * callback thread.
 */
package com.ixlanex.rpc.tunnel

import com.ixlanex.rpc.packet.Packet

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttMessageListener
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence
import org.slf4j.LoggerFactory
import java.io.File
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.BlockingQueue
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class MqttTunnel(private var serverURI: String, private var username: String, private var password: String)  : Tunnel {
    private val logger = LoggerFactory.getLogger(MqttTunnel::class.java)

    private var writeClient: MqttClient? = null

    private var inMessageQueue = ArrayBlockingQueue<Packet>(1000, true)
    private val executor = Executors.newFixedThreadPool(8)

    private var boot = false
    private val topic = "rpc"

    override fun boot() {
        if (boot) {
            return
        }

        // The flag is set before connecting, so a second boot returns at once even when either
        // connection failed the first time.
        boot = true

        // client used for publishing
        writeClient = newClient()
        subscribeInvokeTopic()
    }

    /**
     * Returns null when connecting fails. Callers then skip publishing or subscribing without an
     * error. A clean session drops the subscription when the connection drops, so listener, when
     * given, is subscribed again after each automatic reconnect.
     */
    private fun newClient(listener: IMqttMessageListener? = null): MqttClient? {
        return try {
            // Persistence in this directory holds QoS 1 messages until the broker acknowledges
            // them.
            val dir = "/tmp/dix"
            val tmpDir = File(dir)
            if (!tmpDir.exists()) {
                tmpDir.mkdirs()
            }
            val clientId = generateClientId()
            val client = MqttClient(serverURI, clientId, MqttDefaultFilePersistence(dir))
            val options = MqttConnectOptions()
            options.isCleanSession = true
            // Paho counts this timeout in seconds, so connect gives up after 3 s and throws an
            // MqttException, which is caught below.
            options.connectionTimeout = 3
            options.userName = username
            options.password = password.toCharArray()
            options.isAutomaticReconnect = true
            client.connect(options)
            logger.info("$clientId connect success")
            // This callback only logs and subscribes again. Subscribed messages go to the listener
            // given to subscribe().
            client.setCallback(object: MqttCallbackExtended{
                override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                    // subscribe waits for the broker's acknowledgement, so it runs on the pool
                    // rather than on the thread that delivers this callback.
                    if (reconnect && listener != null) executor.execute { client.subscribe(topic, 1, listener) }
                }

                override fun messageArrived(topic: String?, message: MqttMessage?) {
                    logger.info("$clientId messageArrived: {} {}", topic, message)
                }

                override fun connectionLost(cause: Throwable?) {
                    logger.info("$clientId mqtt connection lost", cause)
                }

                override fun deliveryComplete(token: IMqttDeliveryToken?) {
                    logger.info("$clientId deliveryComplete")
                }

            })
            client
        } catch (me: MqttException) {
            logger.info("{} {} {}", me.reasonCode, me.message, me.localizedMessage)
            null
        }
    }

    private fun generateClientId(): String {
        // The counter is shared by every instance in the process, so the first two calls give
        // u-dix-rpc-1- and u-dix-rpc-2-, each followed by the current milliseconds; ids stay apart
        // even within one millisecond.
        return "u-dix-rpc-" + mqttClientIndex.addAndGet(1) + "-" + System.currentTimeMillis()
    }

    private fun subscribeInvokeTopic() {
        val messageListener = object : IMqttMessageListener {
            override fun messageArrived(topic: String?, message: MqttMessage?) {
                try {
                    logger.info("receive {} {}", topic, String(message!!.payload))
                    // QoS 1 may deliver a payload more than once, and each delivery is queued. A
                    // null message or a payload that fails to parse is logged and dropped. put
                    // blocks this thread while the queue is full.
                    inMessageQueue.put(Packet.parse(message.payload))
                } catch (e: Exception) {
                    logger.info("{} {} ", e.message, e.stackTrace)
                }
            }
        }
        val subscribeClient = newClient(messageListener)
        subscribeClient?.subscribe(topic, 1, messageListener)
    }


    override fun read(): BlockingQueue<Packet> {
        return inMessageQueue
    }

    override fun write(packet: Packet) {
        executor.execute {
            logger.info("publish to {}: {}", topic, packet.toJson())
            // Retained is false, so only clients subscribed at publish time get the packet.
            writeClient?.publish(topic, packet.toPacket(), 1, false)
        }
    }

    override fun debug(): Map<String, Any>? {
        return null
    }

    companion object {
        private val mqttClientIndex = AtomicInteger(0)
    }
}
