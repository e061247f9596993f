package org.draroren.loginsync

import kotlinx.coroutines.runBlocking
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse.BodyHandlers
import kotlin.test.Test
import kotlin.test.assertEquals

class LoginSyncRouterTest {
    private fun status(path: String): Int =
        HttpClient.newHttpClient()
            .send(HttpRequest.newBuilder(URI("http://127.0.0.1:48517$path")).build(), BodyHandlers.discarding())
            .statusCode()

    @Test
    fun startsOnceStopsAndStartsAgain() =
        runBlocking {
            val router = LoginSyncRouter(LoginStore)
            router.start()
            try {
                assertEquals(404, status("/unknown"))
                // A second server would fail to bind the port that the first one holds.
                router.start()
                assertEquals(404, status("/v2/unknown"))
                router.stop()
                // Binding throws if stop left the port held; use closes this socket before the
                // restart so the router can take the port.
                ServerSocket().use { it.bind(InetSocketAddress("127.0.0.1", 48517)) }
                router.start()
                assertEquals(404, status("/unknown"))
            } finally {
                router.stop()
            }
        }
}
