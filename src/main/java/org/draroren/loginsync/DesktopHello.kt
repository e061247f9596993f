/*
 * Serializable record of a desktop's id, display name and operating system.
 */
package org.draroren.loginsync

import kotlinx.serialization.Serializable

@Serializable
data class DesktopHello(
    val desktopId: String,
    val name: String,
    val os: String,
)
