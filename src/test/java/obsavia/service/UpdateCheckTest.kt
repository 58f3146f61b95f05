/*
 * Tests the startup update check with a fake fetch returning a release list, and tests ServiceHttp
 * against a local HTTP server. StartupUpdateCheck compares the version listed for its platform
 * with localVersion. It publishes an AvailableUpdate in available only for a newer release on a
 * non-development build.
 */
package obsavia.service

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI

class UpdateCheckTest {
    /**
     * Builds a release document with one mac arm64 entry at the given version and a 64-character
     * sha256 field.
     */
    private fun release(version: String) = """{"schema":1,"product":"Preflight","releases":[{"platform":"mac",
        "arch":"arm64","version":"$version","url":"https://updates.example/downloads/Preflight-$version.dmg",
        "sha256":"${"a".repeat(64)}"}]}"""

    private fun offered(version: String, development: Boolean = false): AvailableUpdate? {
        val check = StartupUpdateCheck(
            localVersion = "1.0.0", platform = UpdatePlatform("mac", "arm64"), development = development,
            fetch = { ServiceReply(200, release(version)) },
        )
        // check suspends, so it runs inside runBlocking, and the outcome is read from available
        // afterward.
        runBlocking { check.check() }
        return check.available.value
    }

    @Test
    fun newerReleaseIsOffered() {
        assertEquals("1.2.0", offered("1.2.0")?.version)
    }

    @Test
    fun sameOrOlderReleaseIsNot() {
        // Equal and older versions both leave nothing offered.
        assertNull(offered("1.0.0"))
        assertNull(offered("0.9.9"))
    }

    @Test
    fun developmentBuildsDoNotCheck() {
        assertNull(offered("1.2.0", development = true))
    }

    @Test
    fun serviceHttpSendsHeadersAndReturnsStatusAndBody() {
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        server.createContext("/release.json") { exchange ->
            val body = "cache=${exchange.requestHeaders.getFirst("Cache-Control")}".toByteArray()
            // The handler echoes the Cache-Control header with status 503. That shows request
            // headers are sent and a non-success status comes back as a ServiceReply.
            exchange.sendResponseHeaders(503, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val uri = URI("http://127.0.0.1:${server.address.port}/release.json")
            assertEquals(ServiceReply(503, "cache=no-cache"), ServiceHttp.request(uri, mapOf("Cache-Control" to "no-cache"), 5))
        } finally {
            server.stop(0)
        }
    }
}
