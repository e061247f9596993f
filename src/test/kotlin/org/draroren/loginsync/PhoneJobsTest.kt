package org.draroren.loginsync

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.HttpResponse.BodyHandlers
import java.util.HexFormat
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Each job of the running server, with the test acting as the phone on 127.0.0.1. */
class PhoneJobsTest {
    /**
     * One router serves the whole class: it starts before the first test and stops after the last,
     * so no test may stop it.
     */
    companion object {
        private val router = LoginSyncRouter(LoginStore)

        @JvmStatic
        @BeforeAll
        fun start() = runBlocking { router.start() }

        @JvmStatic
        @AfterAll
        fun stop() = runBlocking { router.stop() }
    }

    private val http = HttpClient.newHttpClient()
    private val loginsSerializer = ListSerializer(LoginEntry.serializer())

    private fun <T> bytes(serializer: KSerializer<T>, value: T) = SyncCodec.json.encodeToString(serializer, value).encodeToByteArray()

    private fun <T> read(serializer: KSerializer<T>, bytes: ByteArray?) = SyncCodec.json.decodeFromString(serializer, bytes!!.decodeToString())

    /** Posts [body] encrypted under [key]; the status and, on 200, the decrypted reply. */
    private fun post(request: String, phone: String?, key: ByteArray, body: ByteArray): Pair<Int, ByteArray?> {
        // For phone "p1" the request data is "sync|false|p1"; a pairing request has no phone, so
        // its data is "pair|false|".
        val envelope = SyncCrypto.encrypt(key, SyncCodec.associatedData(request, false, phone ?: ""), body)
        val builder = HttpRequest.newBuilder(URI("http://127.0.0.1:48517/v2/$request")).POST(BodyPublishers.ofByteArray(envelope))
        phone?.let { builder.header("X-DraroRen-Phone", it) }
        val response = http.send(builder.build(), BodyHandlers.ofByteArray())
        // The reply is opened only on 200, under the same job and phone with reply true; a reply
        // that does not open also comes back null.
        val reply = if (response.statusCode() == 200) SyncCrypto.decrypt(key, SyncCodec.associatedData(request, true, phone ?: ""), response.body()) else null
        return response.statusCode() to reply
    }

    private fun hello(phone: String) = bytes(PhoneHello.serializer(), PhoneHello(phone, "Phone", "Android"))

    /** Pairs a new phone and returns its id and shared key. */
    private fun pair(): Pair<String, ByteArray> {
        val phone = "phone-${UUID.randomUUID()}"
        val (_, grant) = post("pair", null, LoginStore.openPairing(), hello(phone))
        return phone to HexFormat.of().parseHex(read(PairGrant.serializer(), grant).sharedKey)
    }

    private fun knock(phone: String?, key: ByteArray, nonce: String): Pair<Int, KnockReply?> {
        val (status, reply) = post("knock", phone, key, bytes(Knock.serializer(), Knock(nonce)))
        return status to reply?.let { read(KnockReply.serializer(), it) }
    }

    private fun sync(phone: String, key: ByteArray, vararg entries: LoginEntry): List<LoginEntry> {
        val (status, reply) = post("sync", phone, key, SyncCodec.compress(bytes(loginsSerializer, entries.toList())))
        assertEquals(200, status)
        return read(loginsSerializer, SyncCodec.decompress(reply!!))
    }

    @Test
    fun pairing() {
        val window = LoginStore.openPairing()
        val phone = "phone-${UUID.randomUUID()}"
        assertEquals(403, post("pair-hello", null, SyncCrypto.newKey(), hello(phone)).first)
        val (_, desktop) = post("pair-hello", null, window, hello(phone))
        val name = LoginStore.deviceName()
        assertEquals(DesktopHello(LoginStore.localId, name.name, name.os), read(DesktopHello.serializer(), desktop))
        val (_, grant) = post("pair", null, window, hello(phone))
        val sharedKey = HexFormat.of().parseHex(read(PairGrant.serializer(), grant).sharedKey)
        assertEquals(200, post("logins", phone, sharedKey, ByteArray(0)).first)
        // onPair cleared the pairing key, so the same window key now gets 410 instead of a second
        // grant.
        assertEquals(410, post("pair", null, window, hello(phone)).first)
    }

    @Test
    fun knock() {
        val (phone, key) = pair()
        val addresses = LoginStore.localAddresses().map { it.hostAddress }
        // The reply echoes the nonce and carries the desktop id, its up, non-loopback IPv4
        // addresses, port 48517 and revoked false.
        assertEquals(200 to KnockReply("n1", LoginStore.localId, addresses, 48517, false), knock(phone, key, "n1"))
        // A knock without the phone header, or from a phone with no stored key, is refused with
        // 403.
        assertEquals(403, knock(null, key, "n2").first)
        assertEquals(403, knock("unknown-phone", key, "n3").first)
    }

    @Test
    fun discovery() {
        val (phone, key) = pair()
        DatagramSocket().use { socket ->
            for (id in listOf("unknown-phone", phone)) {
                val idBytes = id.encodeToByteArray()
                val knock = SyncCrypto.encrypt(key, SyncCodec.associatedData("probe", false, id), bytes(Knock.serializer(), Knock(id)))
                // A probe is 4 magic bytes, one length byte, the id, then the envelope; "phone-"
                // plus a 36-character UUID is 42 bytes, which fits in the length byte.
                val probe = SyncCodec.REQUEST_MAGIC + byteArrayOf(idBytes.size.toByte()) + idBytes + knock
                socket.send(DatagramPacket(probe, probe.size, InetAddress.getByName("127.0.0.1"), 48517))
            }
            socket.soTimeout = 5000
            val packet = DatagramPacket(ByteArray(4096), 4096)
            socket.receive(packet)
            val answer = packet.data.copyOf(packet.length)
            val magic = SyncCodec.REPLY_MAGIC
            assertContentEquals(magic, answer.copyOf(magic.size))
            val reply = SyncCrypto.decrypt(key, SyncCodec.associatedData("probe", true, phone), answer.copyOfRange(magic.size, answer.size))
            assertEquals(phone, read(KnockReply.serializer(), reply).nonce)
            // The unknown phone's probe, sent first, got no answer.
            socket.soTimeout = 500
            assertFailsWith<SocketTimeoutException> { socket.receive(packet) }
        }
    }

    @Test
    fun syncMergesByIdKeepingTheNewer() {
        val (phone, key) = pair()
        val stored = LoginEntry(UUID.randomUUID().toString(), "example.org", "ann", "first", 10)
        assertTrue(stored in sync(phone, key, stored))
        // An update at 5 is not newer than the stored 10, so the stored entry survives.
        assertTrue(stored in sync(phone, key, stored.copy(password = "older", updatedAt = 5)))
        val newer = stored.copy(password = "newer", updatedAt = 20)
        // An update at 20 beats 10 and replaces the entry with the same id.
        val merged = sync(phone, key, newer)
        assertTrue(newer in merged)
        assertFalse(stored in merged)
        // 16777217 zero bytes compress to a small body but inflate one byte past the 16 MiB limit,
        // so decompress returns null and the sync gets 413.
        assertEquals(413, post("sync", phone, key, SyncCodec.compress(ByteArray(16777217))).first)
    }

    @Test
    fun loginsBySite() {
        val (phone, key) = pair()
        val tag = UUID.randomUUID().toString()
        val match = LoginEntry(UUID.randomUUID().toString(), "mail.$tag.org", "bob", "pw", 1)
        sync(phone, key, match, LoginEntry(UUID.randomUUID().toString(), "other.org", "bob", "pw", 1))
        // The upper-cased tag still matches "mail.<tag>.org" because site matching ignores case,
        // and other.org is left out.
        assertEquals(listOf(match), read(loginsSerializer, post("logins", phone, key, tag.uppercase().encodeToByteArray()).second))
        // Every site contains the empty text, so the reply is the whole store, in the same order
        // as LoginStore.list.
        assertEquals(LoginStore.list(), read(loginsSerializer, post("logins", phone, key, ByteArray(0)).second))
    }

    @Test
    fun unpairThenRevokedOnce() {
        val (phone, key) = pair()
        val body = "bye".encodeToByteArray()
        assertContentEquals(body, post("unpair", phone, key, body).second)
        // unpairDevice moved the shared key to the fallback keys, so this knock still opens and is
        // answered as revoked.
        assertEquals(true, knock(phone, key, "n1").second?.revoked)
        // The test expects only one revoked answer: the next knock under that key is refused.
        assertEquals(403, knock(phone, key, "n2").first)
    }
}
