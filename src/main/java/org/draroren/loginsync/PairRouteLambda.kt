/*
 * Route handler passing each call to the owning router's handlePair along with the string "pair".
 */
package org.draroren.loginsync

import io.ktor.server.routing.RoutingContext

private class PairRouteLambda(
    private val owner: LoginSyncRouter,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        owner.handlePair(context.call, "pair")
    }
}
