package org.draroren.loginsync

import java.net.InetSocketAddress
import java.net.ServerSocket

import kotlinx.coroutines.CoroutineScope

private class PortBindLambda : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Binds and immediately releases the port; fails if it is already taken.
        ServerSocket().use { probe ->
            probe.reuseAddress = true
            // Fixed port 48517; reuseAddress lets the probe bind despite a socket lingering in
            // TIME_WAIT.
            probe.bind(InetSocketAddress(48517))
        }
    }
}
