package org.draroren.loginsync

import kotlinx.serialization.Serializable

/** What a phone sends to pair-hello and pair: the phone's counterpart of [DesktopHello]. */
@Serializable
data class PhoneHello(
    val phoneId: String,
    val name: String,
    val os: String,
)
