package org.draroren.loginsync

/** Lower-case hex, two digits a byte. */
object HexCodec {
    /**
     * A negative byte prints unsigned: -1 gives ff, 10 gives 0a.
     */
    fun toHex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
