package com.ixlanex.base.common.mq

import com.rabbitmq.client.CancelCallback
import com.rabbitmq.client.Channel
import com.rabbitmq.client.ConnectionFactory
import com.rabbitmq.client.DeliverCallback

/**
 * One connection and channel to a RabbitMQ broker, opened on first use. boot binds a queue to the
 * read exchange with the read routing key and consumes it; publish sends to the write exchange.
 */
class AMQPClient(
    private val host: String,
    private val port: Int,
    private val virtualHost: String,
    private val username: String,
    private val password: String,
    private var readExchangeName: String,
    private var writeExchangeName: String
) {
    private var queueName = ""
    private var routingKey = ""
    private var readRoutingKey = ""

    private val channel: Channel by lazy {
        val factory = ConnectionFactory()
        factory.host = host
        factory.port = port
        factory.virtualHost = virtualHost
        factory.username = username
        factory.password = password
        factory.newConnection().createChannel()
    }

    fun setReadExchangeName(name: String) { readExchangeName = name }

    /**
     * An empty name asks the broker for an exclusive queue of its own naming.
     */
    fun setQueueName(name: String) { queueName = name }

    fun setWriteExchangeName(name: String) { writeExchangeName = name }

    fun setRoutingKey(key: String) { routingKey = key }

    fun setReadRoutingKey(key: String) { readRoutingKey = key }

    fun declareExchange(name: String, durable: Boolean) {
        channel.exchangeDeclare(name, "direct", durable)
    }

    fun boot(handler: (ByteArray) -> Unit) {
        val queue = if (queueName.isEmpty()) {
            channel.queueDeclare().queue
        } else {
            channel.queueDeclare(queueName, true, false, false, null).queue
        }
        channel.queueBind(queue, readExchangeName, readRoutingKey)
        channel.basicConsume(queue, true, DeliverCallback { _, delivery -> handler(delivery.body) }, CancelCallback { })
    }

    fun publish(bytes: ByteArray) = publish(routingKey, bytes)

    @Synchronized
    fun publish(routingKey: String, bytes: ByteArray) {
        channel.basicPublish(writeExchangeName, routingKey, null, bytes)
    }
}
