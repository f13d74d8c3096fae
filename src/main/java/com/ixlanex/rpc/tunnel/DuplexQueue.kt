/*
 * Pairs two fair bounded queues of equal capacity, 1000 by default, shared by two DirectTunnels
 * facing each other.
 */
package com.ixlanex.rpc.tunnel

import com.ixlanex.rpc.packet.Packet
import java.util.concurrent.ArrayBlockingQueue

class DuplexQueue(capacity: Int = 1000) {

    val readMessageQueue = ArrayBlockingQueue<Packet>(capacity, true)
    val writeMessageQueue = ArrayBlockingQueue<Packet>(capacity, true)

}
