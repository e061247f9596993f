/*
 * Route handler that forwards each call to the owning router's handleRequest with the string
 * "sync".
 */
package org.draroren.loginsync

import io.ktor.server.routing.RoutingContext

private class SyncRouteLambda(
    private val owner: LoginSyncRouter,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        owner.handleRequest(context.call, "sync")
    }
}
