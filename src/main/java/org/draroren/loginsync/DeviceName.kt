package org.draroren.loginsync

import kotlinx.serialization.Serializable

/** A device's display name and operating system. */
@Serializable
data class DeviceName(
    val name: String,
    val os: String,
)
