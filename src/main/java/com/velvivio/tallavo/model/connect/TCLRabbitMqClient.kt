/*
 * Holds one process-wide RabbitMQ factory, connection and channel, with static helpers to open,
 * consume, publish, acknowledge, recover and close them. open() must run first to build the TLS
 * factory, and basicConsume and sendQueue then create the connection and channel from it on
 * demand. Each consumed delivery goes to an Android Handler as a JSON string. Because consumption
 * uses manual acknowledgement, ackQueue later takes its DeliveryTag. listenQueues records the
 * queues already consumed so listenQueue skips duplicates, and close() clears it.
 */
package com.velvivio.tallavo.model.connect

import android.net.TrafficStats
import android.os.Bundle
import android.os.Handler
import android.os.StrictMode
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.rabbitmq.client.AMQP
import com.rabbitmq.client.AlreadyClosedException
import com.rabbitmq.client.Channel
import com.rabbitmq.client.Connection
import com.rabbitmq.client.ConnectionFactory
import com.rabbitmq.client.DefaultConsumer
import com.rabbitmq.client.Envelope
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.URISyntaxException
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeoutException
import javax.net.ssl.SSLContext

object TCLRabbitMqClient {
    /**
     * These three are shared with CloseRunnable and RecoverRunnable, which use them or set them to
     * null from their own threads.
     */
    var factory: ConnectionFactory? = null
    var connection: Connection? = null
    var channel: Channel? = null

    /**
     * Set in handleConsumeOk from the queue-name prefix, so callers can pass them to
     * cancelQueueConsumer.
     */
    var consumerTagInvitation = ""
    var consumerTagMessage = ""

    // Read on the caller's thread while consumer threads add to it.
    var listenQueues = CopyOnWriteArrayList<String>()

    var url = ""

    // Synchronized so that consumers started together share one connection and channel.
    @Synchronized
    private fun basicConsume(queueName: String, mIncomingMessageHandler: Handler) {
        try {
            StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
            TrafficStats.setThreadStatsTag(1000)

            if (connection == null) {
                connection = factory!!.newConnection()
            }
            if (channel == null) {
                channel = connection!!.createChannel()
            }
            // Declares a durable, non-exclusive, non-auto-delete queue. The name is recorded only
            // after the declare returns, so a declare that throws leaves listenQueues unchanged.
            val ok = channel!!.queueDeclare(queueName, true, false, false, null)
            if (ok != null) {
                listenQueues.add(queueName)
            }
            // autoAck is false, so each delivery stays unacknowledged until ackQueue receives its
            // delivery tag.
            channel!!.basicConsume(
                queueName, false,
                object : DefaultConsumer(channel) {
                    override fun handleConsumeOk(consumerTag: String?) {
                        super.handleConsumeOk(consumerTag)
                        // The prefix match ignores case, so a queue named Doctor_Invite_7 stores
                        // its tag in consumerTagInvitation. Other queue names keep no tag.
                        if (queueName.startsWith("doctor_invite", true)) {
                            consumerTagInvitation = getConsumerTag()
                        } else if (queueName.startsWith("doctor_message", true)) {
                            consumerTagMessage = getConsumerTag()
                        }
                    }

                    @Throws(JSONException::class)
                    override fun handleDelivery(
                        consumerTag: String, envelope: Envelope,
                        properties: AMQP.BasicProperties, body: ByteArray
                    ) {
                        super.handleDelivery(consumerTag, envelope, properties, body)
                        val deliveryTag = envelope.deliveryTag
                        // Example payload: {"QueneName":"q1","DeliveryTag":3,"MsgBody":"hi"}, with
                        // the body decoded as UTF-8.
                        val json = JSONObject()
                        json.put("QueneName", queueName)
                        json.put("DeliveryTag", deliveryTag)
                        json.put("MsgBody", String(body, Charsets.UTF_8))
                        // sendMessage queues the message to the handler's thread, where the
                        // receiver reads the JSON under bundle key msg.
                        val message = mIncomingMessageHandler.obtainMessage()
                        val bundle = Bundle()
                        // put the message in the bundle
                        bundle.putString("msg", json.toString())
                        message.data = bundle
                        mIncomingMessageHandler.sendMessage(message)
                    }
                })
        } catch (e: IOException) {
        } catch (e: TimeoutException) {
        } catch (e: AlreadyClosedException) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    @JvmStatic
    fun ackQueue(dTag: Long) {
        try {
            // Acknowledges only this tag (multiple is false). A null channel throws inside the try
            // and the exception is recorded.
            if (channel!!.isOpen) {
                channel!!.basicAck(dTag, false)
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    @JvmStatic
    fun basicRecover() {
        // Nothing happens unless the channel exists and is open.
        if (channel != null) {
            if (channel!!.isOpen) {
                Thread(RecoverRunnable.instance).start()
            }
        }
    }

    @JvmStatic
    fun cancelQueueConsumer(consumerTag: String, qname: String) {
        try {
            // The name is removed only if basicCancel does not throw, and that removal lets
            // listenQueue consume the queue again.
            channel!!.basicCancel(consumerTag)
            if (listenQueues.size > 0) {
                listenQueues.remove(qname)
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    @JvmStatic
    fun close() {
        // Returns at once while teardown runs on another thread, so the fields may still be set
        // right after this call.
        Thread(CloseRunnable.instance).start()
    }

    @JvmStatic
    fun isChannelClosed(): Boolean {
        // A null channel counts as closed.
        if (channel != null) {
            if (channel!!.isOpen) {
                return false
            }
        }
        return true
    }

    @JvmStatic
    fun listenQueue(qname: String, incomingMessageHandler: Handler) {
        var toAdd = true
        // An empty qname never counts as a duplicate, because empty entries are skipped in the
        // comparison.
        if (listenQueues.size > 0) {
            for (s in listenQueues) {
                if (s.isNotEmpty() && s == qname) {
                    toAdd = false
                    break
                }
            }
        }

        if (toAdd) {
            // basicConsume blocks on network calls, so each setup runs on its own thread.
            Thread { basicConsume(qname, incomingMessageHandler) }.start()
        }
    }

    @JvmStatic
    fun open() {
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
        TrafficStats.setThreadStatsTag(1000)

        // After close() sets factory to null, the next open() builds a new one.
        if (factory == null) {
            factory = ConnectionFactory()
            try {
                val uri = String.format(
                    "amqps://app-user:%1\$smq.example:5671/tallavo",
                    "RABBITMQ_PASSWORD@"
                )
                factory!!.setUri(uri)
                val sslContext = SSLContext.getInstance("TLS")
                // Null key and trust managers make init use the platform defaults, and hostname
                // verification is enabled separately on the factory.
                sslContext.init(null, null, null)
                factory!!.useSslProtocol(sslContext)
                factory!!.enableHostnameVerification()
            } catch (e: URISyntaxException) {
            } catch (e: NoSuchAlgorithmException) {
            } catch (e: KeyManagementException) {
            }
        }
    }

    @JvmStatic
    fun sendQueue(qname: String, message: String) {
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
        TrafficStats.setThreadStatsTag(1000)

        // A channel is created here only together with a new connection.
        if (connection == null) {
            connection = factory!!.newConnection()
            channel = connection!!.createChannel()
        }
        // Publishing to the default exchange with the queue name as routing key delivers directly
        // to that queue. Exceptions propagate to the caller.
        channel!!.queueDeclare(qname, true, false, false, null)
        channel!!.basicPublish("", qname, null, message.toByteArray())
    }
}
