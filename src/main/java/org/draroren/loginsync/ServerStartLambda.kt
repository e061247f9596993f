/*
 * Suspend function object that starts an already built CIO embedded server when invoked.
 */
package org.draroren.loginsync

import io.ktor.server.cio.CIOApplicationEngine
import io.ktor.server.engine.EmbeddedServer

import kotlinx.coroutines.CoroutineScope

private class ServerStartLambda(
    private val server: EmbeddedServer<CIOApplicationEngine, CIOApplicationEngine.Configuration>,
) : suspend (CoroutineScope) -> EmbeddedServer<CIOApplicationEngine, CIOApplicationEngine.Configuration> {
    /**
     * Passing wait = false makes this return the started server instead of suspending until the
     * server stops.
     */
    override suspend fun invoke(scope: CoroutineScope): EmbeddedServer<CIOApplicationEngine, CIOApplicationEngine.Configuration> =
        server.startSuspend(wait = false)
}
