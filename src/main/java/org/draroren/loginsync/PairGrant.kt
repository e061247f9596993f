package org.draroren.loginsync

import kotlinx.serialization.Serializable

/** The answer to pair: the desktop's identity, the new shared key in hex, and where to reach it. */
@Serializable
data class PairGrant(
    val desktopId: String,
    val name: String,
    val os: String,
    val sharedKey: String,
    val port: Int,
    val addresses: List<String>,
)
