/*
 * Stops the held embedded server with no grace period for active requests and caps shutdown at
 * 1,000 ms.
 */
package org.draroren.loginsync

import io.ktor.server.engine.EmbeddedServer

import kotlinx.coroutines.CoroutineScope

private class ServerStopLambda(
    private val server: EmbeddedServer<*, *>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        server.stopSuspend(gracePeriodMillis = 0, timeoutMillis = 1_000)
    }
}
