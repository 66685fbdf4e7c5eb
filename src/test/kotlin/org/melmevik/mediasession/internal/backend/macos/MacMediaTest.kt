/*
 * Checks how MacMedia.merge folds JSON update messages into a record, and how parse turns a record
 * into MediaInfo at a given time in ms.
 */
package org.melmevik.mediasession.internal.backend.macos

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class MacMediaTest {
    @Test
    fun `merge replaces on a full record, applies a diff and deletes on null`() {
        val full = MacMedia.merge(null, """{"payload":{"title":"Hello","artist":"Adele"}}""")!!
        // With diff true, the payload is applied onto the old record: a null value removes
        // "artist" and new keys are added. The next line shows that full itself is left unchanged.
        val diff = MacMedia.merge(full, """{"diff":true,"payload":{"title":"Skyfall","artist":null,"playing":true}}""")
        assertEquals(JsonParser.parseString("""{"title":"Skyfall","playing":true}"""), diff)
        assertEquals(JsonParser.parseString("""{"title":"Hello","artist":"Adele"}"""), full)
        // A payload without diff replaces the record outright, and text that cannot be parsed
        // returns the same instance.
        assertEquals(JsonParser.parseString("""{"album":"X"}"""), MacMedia.merge(full, """{"payload":{"album":"X"}}"""))
        assertSame(full, MacMedia.merge(full, "not json"))
    }

    @Test
    fun `parse extrapolates the position at the playback rate and clamps it to the duration`() {
        val record = JsonParser.parseString(
            """{"artist":"Adele","bundleIdentifier":"com.apple.Music","playing":true,"playbackRate":1.5,
               "elapsedTimeMicros":10000000,"timestampEpochMicros":9998000000,"durationMicros":60000000}""",
        ).asJsonObject
        // 10_000_000 ms is 10^10 µs, which is 2 s after the timestamp. So 10 s + 2 s × 1.5 = 13 s.
        // With no title, the bundle id is used as the title.
        val info = MacMedia.parse(record, 10_000_000)!!
        assertEquals("com.apple.Music", info.title)
        assertEquals("com.apple.Music", info.player)
        assertEquals(13_000L, info.positionMs)
        assertEquals(60_000L, info.lengthMs)
        assertEquals(10_000_000L, info.sampledAtMs)
        record.addProperty("durationMicros", 12_000_000)
        // A 12 s duration caps the 13 s to 12_000. A record with no track fields gives null.
        assertEquals(12_000L, MacMedia.parse(record, 10_000_000)!!.positionMs)
        assertNull(MacMedia.parse(JsonObject().apply { addProperty("playing", true) }, 0))
    }
}
