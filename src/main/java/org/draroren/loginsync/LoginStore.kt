package org.draroren.loginsync

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import java.io.File
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections
import java.util.UUID

/**
 * The desktop's store: its id, the keys of paired and revoked phones, and the logins, kept in
 * ~/.draroren/loginsync.json. Every read and change holds the lock of this object, since the
 * router calls it from Ktor's coroutines and from the probe thread.
 */
object LoginStore : LoginSyncRouter.PairingStore {
    @Serializable
    private class Saved(
        val localId: String,
        val sharedKeys: MutableMap<String, ByteArray>,
        val fallbackKeys: MutableMap<String, ByteArray>,
        val logins: MutableList<LoginEntry>,
    )

    private val file = File(System.getProperty("user.home"), ".draroren/loginsync.json")

    private val loginsSerializer = ListSerializer(LoginEntry.serializer())

    /**
     * The first access either reads the file or creates a fresh id and saves it at once, so
     * localId stays the same across runs.
     */
    private val saved: Saved by lazy {
        if (file.exists()) {
            SyncCodec.json.decodeFromString(Saved.serializer(), file.readText())
        } else {
            Saved(UUID.randomUUID().toString(), mutableMapOf(), mutableMapOf(), mutableListOf()).also { save(it) }
        }
    }

    override val localId: String
        get() = synchronized(this) { saved.localId }

    /**
     * Null means no pairing window is open. It is written only inside the lock of this object.
     */
    override var pairingKey: ByteArray? = null
        get() = synchronized(this) { field }
        private set

    /** Opens a pairing window under a fresh key and returns that key. */
    fun openPairing(): ByteArray = synchronized(this) { SyncCrypto.newKey().also { pairingKey = it } }

    /**
     * Replaces any earlier key for the same phoneId. Clearing pairingKey lets one window admit
     * only one pair.
     */
    override suspend fun onPair(hello: PhoneHello): ByteArray =
        synchronized(this) {
            val key = SyncCrypto.newKey()
            saved.sharedKeys[hello.phoneId] = key
            pairingKey = null
            save(saved)
            key
        }

    override fun findSharedKey(phone: String): ByteArray? = synchronized(this) { saved.sharedKeys[phone] }

    override fun findFallbackKey(phone: String): ByteArray? = synchronized(this) { saved.fallbackKeys[phone] }

    /** Merges the phone's logins by id, the newer updatedAt winning, and returns all logins. */
    override suspend fun applySync(
        phone: String,
        payload: ByteArray,
    ): ByteArray =
        synchronized(this) {
            for (entry in SyncCodec.json.decodeFromString(loginsSerializer, payload.decodeToString())) {
                // A linear scan by id. An entry with an unknown id is appended, and on equal
                // updatedAt the stored entry stays.
                val index = saved.logins.indexOfFirst { it.id == entry.id }
                if (index < 0) {
                    saved.logins.add(entry)
                } else if (entry.updatedAt > saved.logins[index].updatedAt) {
                    saved.logins[index] = entry
                }
            }
            // Saved even when nothing changed. The reply carries every stored login, not only the
            // merged ones.
            save(saved)
            SyncCodec.json.encodeToString(loginsSerializer, saved.logins).encodeToByteArray()
        }

    /** The logins whose site contains the payload's text, ignoring case. */
    override suspend fun fetchLogins(
        phone: String,
        payload: ByteArray,
    ): ByteArray {
        // An empty payload is contained in every site, so it returns all logins.
        val text = payload.decodeToString()
        return SyncCodec.json
            .encodeToString(loginsSerializer, list().filter { it.site.contains(text, ignoreCase = true) })
            .encodeToByteArray()
    }

    /** Moves the phone's shared key to its fallback key, so its next knock is answered as revoked. */
    override suspend fun unpairDevice(phone: String) {
        synchronized(this) {
            // A phone with no shared key is left as is, and nothing is saved.
            val key = saved.sharedKeys.remove(phone) ?: return
            // Overwrites any earlier fallback key for the same phone.
            saved.fallbackKeys[phone] = key
            save(saved)
        }
    }

    /** Drops the fallback keys: those phones have been told they are revoked. */
    override suspend fun flushStore() {
        synchronized(this) {
            saved.fallbackKeys.clear()
            save(saved)
        }
    }

    /**
     * A copy, so callers can iterate it outside the lock.
     */
    fun list(): List<LoginEntry> = synchronized(this) { saved.logins.toList() }

    /** The IPv4 addresses of the network interfaces that are up and not loopback. */
    fun localAddresses(): List<InetAddress> =
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp && !it.isLoopback }
            .flatMap { Collections.list(it.inetAddresses) }
            .filterIsInstance<Inet4Address>()

    fun deviceName(): DeviceName = DeviceName(InetAddress.getLocalHost().hostName, System.getProperty("os.name"))

    private fun save(state: Saved) {
        file.parentFile.mkdirs()
        file.writeText(SyncCodec.json.encodeToString(Saved.serializer(), state))
    }
}
