package org.draroren.loginsync

import kotlinx.serialization.Serializable

/** Discovery handshake message carrying a nonce; answered by [KnockReply]. */
@Serializable
data class Knock(val nonce: String)
