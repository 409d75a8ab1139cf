/*
 * Runs Api.download against an HTTP server bound to a free loopback port, whose one handler
 * records the Range header of each request and then runs the responder the current test has set.
 * Each test seeds the part file, swaps the responder between scenarios, and checks the progress
 * values, the requests seen and the bytes left in the part file.
 */
package com.solravio.store

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** Api.download against a small local server: resume, restart, the 416 retry and a short stream. */
class DownloadTest {
    /**
     * The remote file is the ten bytes 0 to 9, so any prefix written to the part file can be
     * checked against the finished file.
     */
    private val bytes = ByteArray(10) { it.toByte() }
    /**
     * Range header of each request in arrival order, null when the request had none.
     */
    private val requests = mutableListOf<String?>()
    private var respond: (HttpExchange) -> Unit = {}
    /**
     * Port 0 lets the system pick a free port, which api reads back through http.address.port; the
     * server starts while the test instance is built.
     */
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/f") { ex ->
            requests += ex.requestHeaders.getFirst("Range")
            ex.use { respond(it) }
        }
        start()
    }
    private val api = Api("http://127.0.0.1:${http.address.port}", "t")
    /**
     * JUnit builds a new instance for each test method, so each test gets its own empty temp file.
     */
    private val part = File.createTempFile("download", ".part")

    @After
    fun stop() = http.stop(0)

    /**
     * Sends the bytes from offset from to the end with a matching length, so from = 4 gives a
     * 6-byte body.
     */
    private fun send(ex: HttpExchange, status: Int, from: Int) {
        ex.sendResponseHeaders(status, (bytes.size - from).toLong())
        ex.responseBody.write(bytes, from, bytes.size - from)
    }

    /**
     * Collects every value passed to the progress callback, so last() is the count reported at the
     * end of the download.
     */
    private fun download(expectedSize: Long = 10): List<Long> =
        mutableListOf<Long>().also { progress -> api.download("/f", part, expectedSize, { progress += it }) }

    @Test
    fun downloadResumesWithRangeAndRestartsOnA200() {
        part.writeBytes(bytes.copyOf(4))
        // A ranged request gets 206 and bytes 4 to 9, which appended to the 4 kept bytes make 10.
        respond = { ex -> ex.requestHeaders.getFirst("Range")?.let { send(ex, 206, 4) } ?: send(ex, 200, 0) }
        assertEquals(10L, download().last())
        assertEquals(listOf("bytes=4-"), requests)
        assertArrayEquals(bytes, part.readBytes())

        // The 200 must make download start the file over; appending would leave 4 + 10 = 14 bytes
        // and fail the check below.
        part.writeBytes(bytes.copyOf(4))
        respond = { ex -> send(ex, 200, 0) } // Range ignored: the whole file again
        assertEquals(10L, download().last())
        assertArrayEquals(bytes, part.readBytes())
    }

    @Test
    fun downloadRetriesA416OnceFromZero() {
        part.writeBytes(bytes.copyOf(4))
        respond = { ex -> ex.requestHeaders.getFirst("Range")?.let { ex.sendResponseHeaders(416, -1) } ?: send(ex, 200, 0) }
        download()
        // The second request has no Range header, so the retry after the 416 starts from zero.
        assertEquals(listOf("bytes=4-", null), requests)
        assertArrayEquals(bytes, part.readBytes())

        requests.clear()
        part.writeBytes(bytes.copyOf(4))
        respond = { ex -> ex.sendResponseHeaders(416, -1) }
        // A 416 to both the ranged and the unranged request ends the download with ApiError
        // carrying 416 after exactly two requests, so the retry happens once.
        assertEquals(416, assertThrows(ApiError::class.java) { download() }.status)
        assertEquals(2, requests.size)
    }

    @Test
    fun aShortDownloadKeepsItsPartForTheNextAttempt() {
        // With no part file the request carries no Range header and receives all 10 bytes.
        part.delete()
        respond = { ex -> send(ex, 200, 0) }
        // Ten bytes arrive where 20 are expected, which download reports as an IOException.
        assertThrows(IOException::class.java) { download(expectedSize = 20) }
        // The bytes already received stay in the part file and are not deleted.
        assertArrayEquals(bytes, part.readBytes())
        download(expectedSize = 10) // complete already: no request
        assertEquals(1, requests.size)
    }
}
