package org.draroren.loginsync

import com.maxrave.common.logger.Logger
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.contentLength
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Collections
import java.util.concurrent.CancellationException
import kotlin.concurrent.thread

/**
 * The phone-facing sync server: a TCP listener on port 48517 for pairing,
 * knocks and paired requests, and a multicast socket on the same port that
 * answers discovery probes.
 *
 * Paired requests are decrypted with the key of the phone named in the
 * X-DraroRen-Phone header; a request that names no known phone, or does not
 * decrypt under that phone's key, gets a 403.
 */
class LoginSyncRouter(private val store: PairingStore) {
    /**
     * The credential store the router depends on.
     */
    interface PairingStore {
        val localId: String

        /** Key of the open pairing window, or null when none is open. */
        val pairingKey: ByteArray?

        suspend fun onPair(hello: PhoneHello): ByteArray

        fun findSharedKey(phone: String): ByteArray?

        /** Key used for a phone that has no shared key, so it can be answered as revoked. */
        fun findFallbackKey(phone: String): ByteArray?

        suspend fun applySync(phone: String, payload: ByteArray): ByteArray

        suspend fun fetchLogins(phone: String, payload: ByteArray): ByteArray

        suspend fun unpairDevice(phone: String)

        suspend fun flushStore()
    }

    private val deviceName: DeviceName by lazy { createDeviceName() }

    private var server: EmbeddedServer<*, *>? = null

    private var discoverySocket: MulticastSocket? = null

    suspend fun start() {
        // A second start() while running does nothing.
        if (server != null) return
        // Look up the local addresses on IO once before binding.
        withContext(Dispatchers.IO) {
            LoginStore.localAddresses()
        }
        val localServer =
            embeddedServer(CIO, port = 48517, host = "0.0.0.0") {
                routing {
                    post(SyncCodec.buildV2Path("pair-hello")) { handlePair(call, "pair-hello") }
                    post(SyncCodec.buildV2Path("pair")) { handlePair(call, "pair") }
                    post(SyncCodec.buildV2Path("knock")) { handleKnock(call) }
                    post(SyncCodec.buildV2Path("sync")) { handleRequest(call, "sync") }
                    post(SyncCodec.buildV2Path("unpair")) { handleRequest(call, "unpair") }
                    post(SyncCodec.buildV2Path("logins")) { handleRequest(call, "logins") }
                    route("{...}") { handle { handleDefault(call) } }
                }
            }
        withContext(Dispatchers.IO) { localServer.start(wait = false) }
        // Published only once the listener is up.
        server = localServer
        startDiscovery()
        Logger.info(Tag, "listening on 48517")
    }

    suspend fun stop() {
        // Closing the multicast socket makes the probe thread's receive() throw,
        // which ends its loop.
        discoverySocket?.close()
        discoverySocket = null
        val current = server ?: return
        // The field is cleared before shutdown so that a later start() builds a new server instead
        // of returning early.
        server = null
        // Finish the shutdown even if the caller is being cancelled.
        withContext(NonCancellable + Dispatchers.IO) {
            current.stop()
        }
        Logger.info(Tag, "stopped")
    }

    /** Any request that no route above matches. */
    internal suspend fun handleDefault(call: ApplicationCall) {
        call.respond(HttpStatusCode.NotFound)
    }

    private suspend fun handleKnock(call: ApplicationCall) {
        val phone = call.request.headers["X-DraroRen-Phone"]
        if (phone == null) {
            call.respond(HttpStatusCode.Forbidden)
            return
        }
        // A phone without a shared key is still answered under its fallback key,
        // with the reply marked as revoked.
        val sharedKey = store.findSharedKey(phone)
        // A null here means neither a shared key nor a fallback key exists, and the knock gets a
        // 403.
        val key = sharedKey ?: store.findFallbackKey(phone)
        if (key == null) {
            call.respond(HttpStatusCode.Forbidden)
            return
        }
        val decrypted =
            call.receiveRequestBody()?.let {
                SyncCrypto.decrypt(key, SyncCodec.associatedData("knock", false, phone), it)
            }
        val knock =
            decrypted?.let {
                runCatching {
                    SyncCodec.json.decodeFromString(Knock.serializer(), it.decodeToString())
                }.getOrNull()
            }
        if (knock == null) {
            call.respond(HttpStatusCode.Forbidden)
            return
        }
        val revoked = sharedKey == null
        call.respondReply("knock", phone, key, buildKnockReply(knock.nonce, revoked))
        // The store is flushed only after the revoked reply has been sent.
        if (revoked) store.flushStore()
    }

    internal suspend fun handlePair(
        call: ApplicationCall,
        request: String,
    ) {
        // No open pairing window: the request is too late.
        val key = store.pairingKey
        if (key == null) {
            call.respond(HttpStatusCode.Gone)
            return
        }
        val plaintext =
            call.receiveRequestBody()?.let {
                // Pairing requests carry no phone header, so the associated data uses an empty
                // phone id; respondReply at the end of this method uses the same empty id.
                SyncCrypto.decrypt(key, SyncCodec.associatedData(request, false, ""), it)
            }
        if (plaintext == null) {
            call.respond(HttpStatusCode.Forbidden)
            return
        }
        try {
            val hello = SyncCodec.json.decodeFromString(PhoneHello.serializer(), plaintext.decodeToString())
            val reply =
                if (request == "pair-hello") {
                    SyncCodec.json
                        .encodeToString(
                            DesktopHello.serializer(),
                            DesktopHello(store.localId, deviceName.name, deviceName.os),
                        ).encodeToByteArray()
                } else {
                    // Only "pair" calls onPair; "pair-hello" decodes the hello but answers only
                    // with the desktop's identity.
                    val grant = store.onPair(hello)
                    val addresses =
                        withContext(Dispatchers.IO) { LoginStore.localAddresses() }
                            .map { it.hostAddress }
                    val pairGrant =
                        PairGrant(
                            store.localId,
                            deviceName.name,
                            deviceName.os,
                            HexCodec.toHex(grant),
                            48517,
                            addresses,
                        )
                    SyncCodec.json.encodeToString(PairGrant.serializer(), pairGrant).encodeToByteArray()
                }
            call.respondReply(request, "", key, reply)
        } catch (e: Exception) {
            // Cancellation is rethrown so that a cancelled call ends as cancelled instead of being
            // answered with a 500.
            if (e is CancellationException) throw e
            Logger.error(Tag, "pairing $request", e)
            call.respond(HttpStatusCode.InternalServerError)
        }
    }

    internal suspend fun handleRequest(
        call: ApplicationCall,
        request: String,
    ) {
        val phone = call.request.headers["X-DraroRen-Phone"]
        if (phone == null) {
            call.respond(HttpStatusCode.Forbidden)
            return
        }
        val key = store.findSharedKey(phone)
        if (key == null) {
            call.respond(HttpStatusCode.Forbidden)
            return
        }
        val raw =
            call.receiveRequestBody()?.let {
                SyncCrypto.decrypt(key, SyncCodec.associatedData(request, false, phone), it)
            }
        if (raw == null) {
            call.respond(HttpStatusCode.Forbidden)
            return
        }
        try {
            if (request == "sync") {
                // A payload that does not inflate within the limit is rejected as too large.
                val inflated = SyncCodec.decompress(raw)
                if (inflated == null) {
                    call.respond(HttpStatusCode.PayloadTooLarge)
                    return
                }
                val reply = store.applySync(phone, inflated)
                // Sync requests arrive compressed, and the reply is compressed the same way.
                call.respondReply(request, phone, key, SyncCodec.compress(reply))
            } else if (request == "logins") {
                val logins = store.fetchLogins(phone, raw)
                call.respondReply(request, phone, key, logins)
            } else {
                // For unpair, the decrypted body is echoed back as the reply.
                call.respondReply(request, phone, key, raw)
            }
            // The unpair reply is encrypted and sent under the shared key before the phone is
            // removed.
            if (request == "unpair") store.unpairDevice(phone)
        } catch (e: Exception) {
            // Cancellation is rethrown so that a cancelled call ends as cancelled instead of being
            // answered with a 500.
            if (e is CancellationException) throw e
            Logger.error(Tag, "paired $request", e)
            call.respond(HttpStatusCode.InternalServerError)
        }
    }

    /**
     * The request body, or null when the declared length is missing or over
     * 16 MiB, or the body cannot be read.
     */
    private suspend fun ApplicationCall.receiveRequestBody(): ByteArray? {
        // A body without a declared Content-Length, such as a chunked one, gives null, and the
        // caller answers 403.
        val declared = request.contentLength() ?: return null
        // 16777216 = 16 × 1024 × 1024, which is 16 MiB.
        if (declared > 16777216L) return null
        return runCatching { receive<ByteArray>() }.getOrNull()
    }

    private suspend fun ApplicationCall.respondReply(
        request: String,
        phone: String,
        key: ByteArray,
        body: ByteArray,
    ) {
        // Replies are bound with the direction flag set to true, while requests are decrypted with
        // false, so the two directions use distinct associated data.
        val envelope = SyncCrypto.encrypt(key, SyncCodec.associatedData(request, true, phone), body)
        respondBytes(envelope, ContentType.Application.OctetStream)
    }

    private fun buildKnockReply(
        nonce: String,
        revoked: Boolean,
    ): ByteArray {
        val addresses =
            LoginStore
                .localAddresses()
                .map { it.hostAddress }
        val reply =
            KnockReply(
                nonce = nonce,
                desktopId = store.localId,
                addresses = addresses,
                port = 48517,
                revoked = revoked,
            )
        return SyncCodec.json.encodeToString(KnockReply.serializer(), reply).encodeToByteArray()
    }

    private fun startDiscovery() {
        val socket =
            try {
                MulticastSocket(48517)
            } catch (e: Exception) {
                Logger.error(Tag, "probe socket unavailable", e)
                return
            }
        val group = InetAddress.getByName("239.255.48.17")
        // joinGroup uses only the group address, so port 0 here has no effect.
        val groupAddr = InetSocketAddress(group, 0)
        val interfaces =
            runCatching {
                Collections.list(
                    NetworkInterface.getNetworkInterfaces(),
                )
            }.getOrNull().orEmpty()
        interfaces
            .filter {
                runCatching {
                    it.isUp && it.supportsMulticast() && !it.isLoopback
                }.getOrDefault(false)
            }.forEach { runCatching { socket.joinGroup(groupAddr, it) } }
        discoverySocket = socket
        // The thread is a daemon, so it does not keep the process alive; stop() ends it by closing
        // the socket.
        thread(isDaemon = true, name = "LibrarySync-Probe") {
            receiveLoop(socket)
        }
    }

    /**
     * Receives probes until the socket is closed; [stop] closing it makes
     * receive() throw [SocketException], which ends the loop.
     */
    private fun receiveLoop(socket: MulticastSocket) {
        val buf = ByteArray(4096)
        while (!socket.isClosed) {
            // A new packet is made on each pass because receive() shrinks the packet's length to
            // the datagram it got. Datagrams over 4096 bytes are cut short.
            val packet = DatagramPacket(buf, buf.size)
            try {
                socket.receive(packet)
            } catch (_: SocketException) {
                break
            }
            try {
                handleProbe(socket, packet)
            } catch (t: Throwable) {
                // A bad packet is logged and skipped; the loop keeps running.
                Logger.error(Tag, "probe answer failed", t)
            }
        }
    }

    /**
     * Answers a discovery probe from a known phone with an encrypted knock reply.
     */
    private fun handleProbe(
        socket: MulticastSocket,
        packet: DatagramPacket,
    ) {
        // The data buffer is the whole 4096-byte buffer; only offset..offset+length holds this
        // datagram.
        val probe = packet.data.copyOfRange(packet.offset, packet.offset + packet.length)
        // Probe layout: [magic][phone-id length][phone-id][encrypted knock].
        // A probe from an unknown phone is dropped without an answer.
        val magic = SyncCodec.REQUEST_MAGIC
        // A probe must be longer than the magic plus the one length byte, so that the length byte
        // exists and can be read.
        if (probe.size <= magic.size + 1 || !probe.copyOfRange(0, magic.size).contentEquals(magic)) return
        // The length byte is read as unsigned, giving 0..255; for example, byte -1 (0xFF) becomes
        // 255 rather than a negative length.
        val phoneIdLen = probe[magic.size].toInt() and 0xFF
        val headerEnd = magic.size + 1 + phoneIdLen
        // At least one byte of ciphertext must follow the phone id; a probe that ends at the
        // header is dropped.
        if (probe.size <= headerEnd) return
        val phone = probe.copyOfRange(magic.size + 1, headerEnd).decodeToString()
        val sharedKey = store.findSharedKey(phone)
        // As in handleKnock, a phone with no shared key is answered under its fallback key, and
        // the reply is marked revoked.
        val key = sharedKey ?: store.findFallbackKey(phone) ?: return
        val decrypted =
            SyncCrypto.decrypt(
                key,
                SyncCodec.associatedData("probe", false, phone),
                probe.copyOfRange(headerEnd, probe.size),
            ) ?: return
        // A knock that fails to decode throws here; receiveLoop logs it and goes on to the next
        // packet.
        val knock = SyncCodec.json.decodeFromString(Knock.serializer(), decrypted.decodeToString())
        val reply =
            SyncCrypto.encrypt(
                key,
                SyncCodec.associatedData("probe", true, phone),
                buildKnockReply(knock.nonce, sharedKey == null),
            )
        val out = SyncCodec.REPLY_MAGIC + reply
        // The answer goes straight to the sender's address, not to the multicast group.
        socket.send(DatagramPacket(out, out.size, packet.socketAddress))
    }

    private fun createDeviceName(): DeviceName = LoginStore.deviceName()

    private companion object {
        const val Tag = "PairedSyncServer"
    }
}
