/*
 * Carries the packet type read from the first byte of a message header.
 */
package com.ixlanex.rpc.packet

data class PacketHeader(
    val packetType: Int
)
