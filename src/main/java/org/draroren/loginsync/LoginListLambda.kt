package org.draroren.loginsync

import kotlinx.coroutines.CoroutineScope

/**
 * Suspend lambda taking a CoroutineScope; the scope is unused and the result comes straight
 * from LoginStore.list().
 */
private class LoginListLambda : suspend (CoroutineScope) -> List<LoginEntry> {
    override suspend fun invoke(scope: CoroutineScope): List<LoginEntry> = LoginStore.list()
}
