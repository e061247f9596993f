package org.draroren.loginsync

import kotlinx.coroutines.runBlocking

/** Opens a pairing window, prints its key, and serves the phone until the process is stopped. */
fun main() {
    val router = LoginSyncRouter(LoginStore)
    println("pairing key: ${HexCodec.toHex(LoginStore.openPairing())}")
    runBlocking { router.start() }
    Runtime.getRuntime().addShutdownHook(Thread { runBlocking { router.stop() } })
    // Joining its own thread never returns, so the server runs until shutdown.
    Thread.currentThread().join()
}
