/*
 * Reports the current media session on Windows and forwards playback commands by calling the
 * system media session manager through raw COM interface pointers. A lazily created manager is
 * enumerated by forEachSession, read turns each session into a MediaInfo, and pickActive chooses
 * what poll returns, preferring the player last seen playing. Thumbnails are fetched by awaiting a
 * WinRT stream and copying it into bytes, cached per player with a retry limit. All public entry
 * points are synchronized on the object, so the cached manager, the art map and lastActive are
 * only touched under that lock.
 */
package org.melmevik.mediasession.internal.backend.windows

import com.sun.jna.Function
import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.UUID
import org.melmevik.mediasession.MediaCommand
import org.melmevik.mediasession.MediaInfo
import org.melmevik.mediasession.internal.backend.MediaBackend
import org.melmevik.mediasession.internal.backend.pickActive

/**
 * Media backend reading the Windows System Media Transport Controls via direct
 * COM/WinRT calls through JNA. Interface methods are called by fixed vtable slot.
 */
internal object WindowsMedia : MediaBackend {
    // Interface IDs:
    private val IID_MANAGER_STATICS = guid("2050c4ee-11a0-57de-aed7-c97c70338245")
    /**
     * These are laid out by guid in the binary GUID form that the native calls expect.
     */
    private val IID_ASYNC_INFO = guid("00000036-0000-0000-c000-000000000046")
    private val IID_STREAM = guid("0000000c-0000-0000-c000-000000000046")
    private const val MANAGER_CLASS = "Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager"

    /**
     * This is the milliseconds between the 1601 epoch of WinRT DateTime values and the Unix epoch,
     * used to turn LastUpdatedTime into wall-clock time.
     */
    private const val EPOCH_DELTA_MS = 11644473600000L
    /**
     * WinRT time values count 100-nanosecond ticks, so 10,000 ticks make one millisecond.
     */
    private const val TICKS_PER_MS = 10000L
    /**
     * Reading stops once the buffer reaches this size, so the final chunk can take it up to CHUNK
     * minus one byte past it.
     */
    private const val MAX_ART_BYTES = 4 * 1024 * 1024
    /**
     * This is how many reads of one track's art are tried before a null result is kept.
     */
    private const val ART_ATTEMPTS = 5
    private const val CHUNK = 65536
    private const val ASYNC_TIMEOUT_MS = 2000L

    /**
     * JNA binds each method to the combase export of the same name, and an Int return is an
     * HRESULT where a negative value means failure.
     */
    private interface Combase : Library {
        fun RoInitialize(initType: Int): Int
        fun RoGetActivationFactory(
            activatableClassId: Pointer,
            iid: Pointer,
            factory: PointerByReference,
        ): Int

        fun WindowsCreateString(src: WString, len: Int, out: PointerByReference): Int
        fun WindowsDeleteString(str: Pointer?): Int
        fun WindowsGetStringRawBuffer(str: Pointer, len: IntByReference?): Pointer?
    }

    private interface Shcore : Library {
        fun CreateStreamOverRandomAccessStream(
            raStream: Pointer,
            iid: Pointer,
            out: PointerByReference,
        ): Int
    }

    /**
     * Both libraries are loaded on first use, not when the object is initialized.
     */
    private val combase: Combase by lazy { Native.loadLibrary("combase", Combase::class.java) }
    private val shcore: Shcore by lazy { Native.loadLibrary("shcore", Shcore::class.java) }

    /**
     * Only the major number before the first dot is used, so "10.0" gives true, while a missing or
     * non-numeric value gives false.
     */
    fun isAvailable(): Boolean = (System.getProperty("os.version") ?: "")
        .substringBefore('.').toIntOrNull()?.let { it >= 10 } ?: false

    /**
     * RoInitialize applies per thread, so this records which threads manager() has already
     * initialized.
     */
    private val initialized = ThreadLocal<Boolean>()

    /**
     * Here key names the track the art belongs to, bytes is null after a failed read, and attempts
     * counts reads made for that key.
     */
    private class CachedArt(val key: String, val bytes: ByteArray?, val attempts: Int)

    private var manager: Com? = null
    /**
     * Entries are keyed by player, and sessions() drops players that are no longer present.
     */
    private val art = HashMap<String, CachedArt>()
    private var lastActive: String? = null

    @Synchronized
    override fun poll(): MediaInfo? {
        // A failure anywhere in enumeration makes poll return null instead of throwing.
        val all = runCatching { sessions() }.getOrElse { return null }
        val active = all.pickActive(lastActive)
        // Only a playing session updates the remembered player, so a paused one never displaces
        // it.
        if (active?.playing == true) lastActive = active.player
        return active
    }

    @Synchronized
    override fun send(player: String, command: MediaCommand) {
        // These slots start async commands, and each returned operation's bool result is awaited.
        val vtableIndex = when (command) {
            MediaCommand.Previous -> 17
            MediaCommand.Toggle -> 20
            MediaCommand.Next -> 16
        }
        runCatching {
            // Every session whose app identifier matches gets the command, and errors are
            // swallowed.
            forEachSession { session ->
                if (session.string(6) == player) {
                    session.child(vtableIndex)?.use { it.awaitBool() }
                }
            }
        }
    }

    @Synchronized
    override fun close() {
        // After release, the next poll or send builds a new manager through manager().
        manager?.close()
        manager = null
        art.clear()
    }

    private fun sessions(): List<MediaInfo> {
        val list = ArrayList<MediaInfo>()
        forEachSession { read(it)?.let(list::add) }
        // Art is kept only for players seen in this pass, so ended sessions don't stay cached.
        art.keys.retainAll(list.map { it.player }.toSet())
        return list
    }

    /**
     * Each session is released right after block runs, so block must not keep the Com. Nothing
     * runs when no manager can be obtained.
     */
    private fun forEachSession(block: (Com) -> Unit) {
        val manager = manager() ?: return
        manager.child(7)?.use { sessions ->
            repeat(sessions.int(7)) { sessions.child(6, it)?.use(block) }
        }
    }

    /**
     * This returns null when media properties can't be awaited or when both title and artist are
     * empty.
     */
    private fun read(session: Com): MediaInfo? {
        val player = session.string(6) // SourceAppUserModelId: the player's identity
        val properties = session.child(7)?.use { it.await() } ?: return null
        var title = ""
        var artist = ""
        var album = ""
        var thumbnail: Com? = null
        // Strings are copied and the thumbnail reference is taken before properties is released.
        properties.use {
            title = it.string(6)
            artist = it.string(9)
            album = it.string(10)
            thumbnail = it.child(15)
        }

        // The thumbnail is released on every path, and the early return skips art for an untitled,
        // artistless session.
        val artwork = thumbnail.use {
            if (title.isEmpty() && artist.isEmpty()) return null
            artFor(player, "$title|$artist|$album", it)
        }

        var playing = false
        var canNext = false
        var canPrev = false
        var canToggle = false
        session.child(9)?.use { playback ->
            playing = playback.int(7) == 4 // PlaybackStatus.Playing
            playback.child(6)?.use { c ->
                canNext = c.bool(12)
                canPrev = c.bool(13)
                canToggle = c.bool(16)
            }
        }

        // Values are ticks measured from StartTime. For example, a start of 0 and an end of
        // 1,800,000,000 ticks give a length of 180,000 ms.
        var length = 0L
        var position = 0L
        session.child(8)?.use { timeline ->
            val start = timeline.long(6)
            length = (timeline.long(7) - start) / TICKS_PER_MS
            position = (timeline.long(10) - start) / TICKS_PER_MS
            // The snapshot ages from LastUpdatedTime; interpolate for display.
            val updated = timeline.long(11)
            if (playing && updated > 0) {
                // For example, if the update was at Unix time T and the time is now T+1,500 ms, a
                // playing track's position advances by 1,500 ms. Gaps that are not positive or are
                // a day or longer are ignored.
                val elapsed = System.currentTimeMillis() - (updated / TICKS_PER_MS - EPOCH_DELTA_MS)
                if (elapsed in 1 until 86_400_000) position += elapsed
            }
        }
        // Position is clamped to the length only when a positive length is known, otherwise just
        // to zero.
        length = length.coerceAtLeast(0)

        return MediaInfo(
            player = player,
            title = title.ifEmpty { player },
            artist = artist,
            artUrl = null,
            playing = playing,
            positionMs = if (length > 0) position.coerceIn(0, length) else position.coerceAtLeast(0),
            lengthMs = length,
            canNext = canNext,
            canPrevious = canPrev,
            canToggle = canToggle,
            artBytes = artwork,
        )
    }

    /**
     * When the key is unchanged, each poll reads again until it gets bytes or reaches the attempt
     * limit. For example, a track whose reads keep failing is read on five calls, and later calls
     * return the cached null. A new key restarts the count at 1.
     */
    private fun artFor(player: String, key: String, thumbnail: Com?): ByteArray? {
        val existing = art[player]
        if (existing != null && existing.key == key &&
            (existing.bytes != null || existing.attempts >= ART_ATTEMPTS)
        ) {
            return existing.bytes
        }
        val bytes = thumbnail?.let { runCatching { readThumbnail(it) }.getOrNull() }
        art[player] = CachedArt(key, bytes, (existing?.takeIf { e -> e.key == key }?.attempts ?: 0) + 1)
        return bytes
    }

    /**
     * This awaits the thumbnail's stream, wraps it as a classic COM stream through shcore, and
     * copies it in CHUNK-sized pieces. It gives null on any failure or when the stream is empty.
     */
    private fun readThumbnail(reference: Com): ByteArray? {
        val randomAccess = reference.child(6)?.use { it.await() } ?: return null
        return randomAccess.use { ra ->
            val stream = PointerByReference()
            if (shcore.CreateStreamOverRandomAccessStream(
                    ra.pointer,
                    IID_STREAM,
                    stream,
                ) < 0
            ) {
                return null
            }
            stream.value?.let { Com(it) }?.use { s ->
                val out = ByteArrayOutputStream()
                val chunk = Memory(CHUNK.toLong())
                val read = Memory(4)
                while (out.size() < MAX_ART_BYTES) {
                    val hr = s.call(3, chunk, CHUNK, read) // Read(buffer, size, bytesRead)
                    val n = read.getInt(0)
                    // A failed HRESULT or zero bytes read ends the copy.
                    if (hr < 0 || n <= 0) break
                    out.write(chunk.getByteArray(0, n))
                }
                out.toByteArray().takeIf { it.isNotEmpty() }
            }
        }
    }

    /**
     * This creates the manager once: it initializes WinRT on the thread, makes an HSTRING of the
     * class name, gets the activation factory, and awaits the operation from slot 6. The finally
     * block deletes the HSTRING on every path after it is created.
     */
    private fun manager(): Com? {
        manager?.let { return it }
        if (initialized.get() != true) {
            combase.RoInitialize(1) // RO_INIT_MULTITHREADED
            initialized.set(true)
        }
        val name = PointerByReference()
        if (combase.WindowsCreateString(
                WString(MANAGER_CLASS),
                MANAGER_CLASS.length,
                name,
            ) < 0
        ) {
            return null
        }
        try {
            val factory = PointerByReference()
            if (combase.RoGetActivationFactory(name.value, IID_MANAGER_STATICS, factory) < 0) {
                return null
            }
            return factory.value?.let { Com(it) }?.use { statics ->
                statics.child(6)?.use { op -> op.await() }
            }?.also { manager = it }
        } finally {
            combase.WindowsDeleteString(name.value)
        }
    }

    /**
     * Each Com owns one interface pointer, and close calls Release (slot 2), so every Com must be
     * closed exactly once.
     */
    private class Com(val pointer: Pointer) : AutoCloseable {
        /**
         * The object's first word points to its vtable, and the slot index is scaled by the
         * pointer size.
         */
        private fun slot(index: Int): Function = Function.getFunction(
            pointer.getPointer(0).getPointer(index.toLong() * Native.POINTER_SIZE),
        )

        /**
         * The interface pointer goes in as the hidden first argument.
         */
        fun call(index: Int, vararg args: Any): Int = slot(index).invokeInt(arrayOf(pointer, *args))

        /**
         * This is for methods whose last parameter is an out pointer. A failed HRESULT or a null
         * result gives null.
         */
        fun child(index: Int, vararg args: Any): Com? {
            val out = PointerByReference()
            if (call(index, *args, out) < 0) return null
            return out.value?.let(::Com)
        }

        /**
         * The HSTRING's characters are copied and it is then deleted, while a failed call gives
         * "".
         */
        fun string(index: Int): String {
            val out = PointerByReference()
            if (call(index, out) < 0) return ""
            val hstring = out.value ?: return ""
            return try {
                val length = IntByReference()
                val buffer = combase.WindowsGetStringRawBuffer(hstring, length)
                buffer?.getCharArray(0, length.value)?.let(::String).orEmpty()
            } finally {
                combase.WindowsDeleteString(hstring)
            }
        }

        /**
         * These getters read a fixed-size out value and give 0 or false when the HRESULT fails.
         */
        fun long(index: Int): Long {
            val out = Memory(8)
            return if (call(index, out) >= 0) out.getLong(0) else 0
        }

        fun bool(index: Int): Boolean {
            val out = Memory(1)
            return call(index, out) >= 0 && out.getByte(0).toInt() != 0
        }

        fun int(index: Int): Int {
            val out = Memory(4)
            return if (call(index, out) >= 0) out.getInt(0) else 0
        }

        fun await(): Com? = awaited { child(8) }
        fun awaitBool(): Boolean = awaited { bool(8) } == true

        /**
         * This queries the async-info interface and checks its status (slot 7) every 2 ms. Only
         * status 1 (completed) runs read, and a status still 0 (started) after the timeout gives
         * null.
         */
        private fun <T> awaited(read: () -> T?): T? {
            val async = child(0, IID_ASYNC_INFO) ?: return null
            // Poll the async status until it leaves the started state or the timeout passes.
            val status = async.use {
                val deadline = System.currentTimeMillis() + ASYNC_TIMEOUT_MS
                var current = it.int(7)
                while (current == 0 && System.currentTimeMillis() < deadline) {
                    Thread.sleep(2)
                    current = it.int(7)
                }
                current
            }
            return if (status == 1) read() else null
        }

        override fun close() {
            call(2)
        }
    }

    /**
     * The first three fields are written as native-order integers and the last eight bytes in text
     * order, so for 00000036-0000-0000-c000-000000000046, bytes 8 to 15 are c0 00 00 00 00 00 00
     * 46.
     */
    private fun guid(text: String): Memory {
        val uuid = UUID.fromString(text)
        val high = uuid.mostSignificantBits
        return Memory(16).apply {
            setInt(0, (high ushr 32).toInt())
            setShort(4, (high ushr 16).toInt().toShort())
            setShort(6, high.toInt().toShort())
            write(8, ByteBuffer.allocate(8).putLong(uuid.leastSignificantBits).array(), 0, 8)
        }
    }
}
