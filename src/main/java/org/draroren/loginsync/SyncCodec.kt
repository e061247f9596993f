package org.draroren.loginsync

import kotlinx.serialization.json.Json
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/** Paths, JSON, associated data, compression and probe magic shared with the phone. */
object SyncCodec {
    /** 16777216 = 16 MiB, the most a sync payload may inflate to. */
    private const val MAX_INFLATED = 16777216

    /**
     * Fields this side does not know are skipped rather than rejected.
     */
    val json = Json { ignoreUnknownKeys = true }

    /** Opens a discovery probe. */
    val REQUEST_MAGIC = "DRRQ".encodeToByteArray()

    /** Opens the answer to a discovery probe. */
    val REPLY_MAGIC = "DRRP".encodeToByteArray()

    fun buildV2Path(name: String): String = "/v2/$name"

    /**
     * Binds an envelope to its request, direction and phone, for example "knock|false|phone-1", so
     * a reply will not open as a request or for another phone.
     */
    fun associatedData(
        request: String,
        reply: Boolean,
        phone: String,
    ): ByteArray = "$request|$reply|$phone".encodeToByteArray()

    fun compress(bytes: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        GZIPOutputStream(out).use { it.write(bytes) }
        return out.toByteArray()
    }

    /** The inflated bytes, or null when they are not GZIP or inflate past 16 MiB. */
    fun decompress(bytes: ByteArray): ByteArray? =
        runCatching { GZIPInputStream(bytes.inputStream()).use { it.readNBytes(MAX_INFLATED + 1) } }
            .getOrNull()
            ?.takeIf { it.size <= MAX_INFLATED }
}
