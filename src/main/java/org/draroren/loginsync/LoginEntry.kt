package org.draroren.loginsync

import kotlinx.serialization.Serializable

/** One stored login. */
@Serializable
data class LoginEntry(
    val id: String,
    val site: String,
    val username: String,
    val password: String,
    val updatedAt: Long,
)
