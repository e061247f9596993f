package org.draroren.loginsync

import kotlinx.serialization.Serializable

/**
 * Answers a Knock by echoing its nonce; revoked defaults to false when absent from input.
 */
@Serializable
data class KnockReply(
    val nonce: String,
    val desktopId: String,
    /** Addresses at which the desktop can be reached. */
    val addresses: List<String>,
    val port: Int,
    val revoked: Boolean = false,
)
