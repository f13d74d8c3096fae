/*
 * Checks both wire forms of a Packet: toPacket output parses back as non-legacy with every field
 * intact, and bare JSON parses as legacy and is written back as the same JSON.
 */
package com.ixlanex.rpc

import com.ixlanex.rpc.packet.Packet
import com.ixlanex.rpc.packet.Request
import com.ixlanex.rpc.packet.Response
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PacketTest {
    @Test
    fun framedPacketsSurviveTheRoundTrip() {
        val request = Request()
        request.id = "20261217000000000001"
        request.method = "add"
        request.params = mapOf("a" to 1)
        request.requestTime = 42
        request.responseRoutingKey = "reply"
        // Comparing toJson covers every field set above in one assertion.
        val parsedRequest = Packet.parse(request.toPacket()) as Request
        assertFalse(parsedRequest.isLegacy)
        assertEquals(request.toJson(), parsedRequest.toJson())

        val parsedResponse = Packet.parse(Response(1, "7", -1, mapOf("x" to 2), "boom").toPacket()) as Response
        assertFalse(parsedResponse.isLegacy)
        assertEquals(listOf("7", -1, mapOf("x" to 2), "boom"),
            listOf(parsedResponse.id, parsedResponse.code, parsedResponse.data, parsedResponse.message))
    }

    @Test
    fun bareJsonIsLegacyAndAnsweredBare() {
        val json = """{"type":2,"id":"7","code":0,"data":3}"""
        val response = Packet.parse(json.toByteArray()) as Response
        assertTrue(response.isLegacy)
        assertEquals(3, response.data)
        // For a legacy packet toPacket gives exactly its JSON text, so it is answered in the form
        // it came in.
        assertEquals(response.toJson(), String(response.toPacket()))
    }
}
