/*
 * Route handler object that passes each incoming call to LoginSyncRouter.handleDefault.
 */
package org.draroren.loginsync

import io.ktor.server.routing.RoutingContext

private class DefaultRouteLambda(
    private val owner: LoginSyncRouter,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        owner.handleDefault(context.call)
    }
}
