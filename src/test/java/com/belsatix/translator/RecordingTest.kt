/*
 * Tests for recordings shared into the app and for decodeAudio. Shared files arrive as ACTION_SEND
 * intents with EXTRA_STREAM. The app copies each one and pushes the copy's path to Dart as
 * sharedAudio, or a message starting with "!" when the copy fails. decodeAudio is fed WAV files
 * built here, and its PCM16 answer is compared sample by sample, allowing one unit for rounding.
 */
package com.belsatix.translator

import android.content.Intent
import android.net.Uri
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Host

@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    @get:Rule val dir = TemporaryFolder()

    private fun share(type: String, file: File) = Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))

    /** A PCM16 WAV file of interleaved [samples]. */
    private fun wav(rate: Int, channels: Int, samples: IntArray): File {
        // The header takes 44 bytes: 12 for RIFF/WAVE, 24 for the fmt chunk and 8 for the data
        // chunk header, then 2 bytes per sample. Three samples make a 50-byte file whose RIFF size
        // field is 36 + 6 = 42.
        val bb = ByteBuffer.allocate(44 + 2 * samples.size).order(ByteOrder.LITTLE_ENDIAN)
        // Format 1 is PCM. Byte rate is rate*channels*2 and block align is channels*2, as 16-bit
        // samples need.
        bb.put("RIFF".toByteArray()).putInt(36 + 2 * samples.size).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(channels.toShort()).putInt(rate).putInt(rate * channels * 2)
            .putShort((channels * 2).toShort()).putShort(16).put("data".toByteArray()).putInt(2 * samples.size)
        // toShort keeps only the low 16 bits, so samples must lie in -32768..32767.
        samples.forEach { bb.putShort(it.toShort()) }
        return dir.newFile().apply { writeBytes(bb.array()) }
    }

    private fun pcm(answer: Any?): IntArray {
        // Reads the answer as little-endian 16-bit samples. An answer that is not a ByteArray
        // throws ClassCastException.
        val sb = ByteBuffer.wrap(answer as ByteArray).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        return IntArray(sb.remaining()) { sb.get(it).toInt() }
    }

    private fun assertNear(expected: List<Int>, actual: IntArray) {
        assertEquals(expected.size, actual.size)
        expected.forEachIndexed { i, e -> assertTrue("sample $i: $e vs ${actual[i]}", abs(e - actual[i]) <= 1) }
    }

    /** The path that the app pushed to Dart as sharedAudio, once its copy is done. */
    private fun pushedAudio(host: Host): String {
        var pushed: List<Any?> = emptyList()
        // pushed() empties the log on each look, so each pass sees only what arrived since the
        // previous one. single() then fails if the matching batch held no sharedAudio push, or
        // more than one.
        host.runUntil(5) { pushed = host.pushed().filter { it.second.method == "sharedAudio" }.map { it.second.arguments }; pushed.isNotEmpty() }
        return pushed.single() as String
    }

    @Test
    fun sharedRecordingIsCopiedOnColdStartAndRelaunch() {
        val note = dir.newFile().apply { writeBytes(ByteArray(1000) { it.toByte() }) }
        val host = Host(share("audio/wav", note))
        val copy = File(pushedAudio(host))
        // The copy's extension comes from the MIME type. The loop below expects codec parameters
        // after ";" to leave ogg unchanged, and audio/flac to get the fallback .audio.
        assertEquals(File(host.activity.noBackupFilesDir, "shared_audio"), copy.parentFile)
        assertTrue(copy.name.endsWith(".wav"))
        assertArrayEquals(note.readBytes(), copy.readBytes())
        for ((type, ext) in listOf("audio/ogg; codecs=opus" to "ogg", "video/ogg" to "ogg", "application/ogg" to "ogg",
                "audio/mp4" to "m4a", "audio/mpeg" to "mp3", "audio/amr" to "amr", "audio/flac" to "audio")) {
            host.relaunch(share(type, note))
            assertTrue(type, pushedAudio(host).endsWith(".$ext"))
        }
    }

    @Test
    fun emptyMissingOrLargeRecordingsGiveAMessage() {
        val host = Host(share("audio/wav", dir.newFile()))
        assertEquals("!The shared recording was empty or missing.", pushedAudio(host))
        host.relaunch(share("audio/wav", File(dir.root, "gone.wav")))
        assertTrue(pushedAudio(host).startsWith("!Could not read the shared recording (FileNotFoundException"))
        // One byte over 40 MiB, sized by setLength without writing the bytes.
        val large = dir.newFile().also { RandomAccessFile(it, "rw").use { f -> f.setLength(40L * 1024 * 1024 + 1) } }
        host.relaunch(share("audio/wav", large))
        assertEquals("!Could not read the shared recording (IllegalStateException: audio too large).", pushedAudio(host))
        // A relaunch from recents must not push anything. runUntil(1) lets a second of app time
        // pass so that a late push would still show, and takeSharedAudio then has nothing to give.
        host.relaunch(share("audio/wav", wav(16000, 1, IntArray(10))).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY))
        host.runUntil(1) { false }
        assertEquals(emptyList<Any>(), host.pushed())
        assertEquals(null, host.call("platform", "takeSharedAudio"))
    }

    @Test
    fun decodesA48kHzRecordingTo16kHz() {
        val host = Host(Intent(Intent.ACTION_MAIN))
        // Sample i is (i % 300) * 3, so output j averages 9j', 9j'+3 and 9j'+6 with j' = j % 100.
        // For example, j = 1 averages 9, 12 and 15 to 12, which is 1*9 + 3.
        val second = wav(48000, 1, IntArray(48000) { it % 300 * 3 })
        val out = pcm(host.call("platform", "decodeAudio", mapOf("path" to second.path)))
        // Every three source samples average to one.
        assertNear(List(16000) { (it % 100) * 9 + 3 }, out)
    }

    @Test
    fun upsamplesAndMixesDown() {
        val host = Host(Intent(Intent.ACTION_MAIN))
        val at8k = wav(8000, 1, intArrayOf(1000, 2000, 3000))
        // Going from 8 kHz to 16 kHz turns n samples into 2n-1, with linear midpoints between
        // neighbours, so three samples become five.
        assertNear(listOf(1000, 1500, 2000, 2500, 3000), pcm(host.call("platform", "decodeAudio", mapOf("path" to at8k.path))))
        val stereo = wav(16000, 2, intArrayOf(1000, 3000, -2000, 0))
        // Each stereo frame is averaged: (1000 + 3000) / 2 = 2000 and (-2000 + 0) / 2 = -1000.
        assertNear(listOf(2000, -1000), pcm(host.call("platform", "decodeAudio", mapOf("path" to stereo.path))))
    }

    @Test
    fun decodeStopsAtTheCapAndRefusesFilesWithoutAudio() {
        val host = Host(Intent(Intent.ACTION_MAIN))
        val threeSeconds = wav(16000, 1, IntArray(48000))
        // maxSeconds 1 at 16 kHz mono keeps 16000 of the 48000 samples, which is 32000 bytes.
        assertEquals(32000, (host.call("platform", "decodeAudio", mapOf("path" to threeSeconds.path, "maxSeconds" to 1)) as ByteArray).size)
        val text = dir.newFile().apply { writeText("not audio") }
        // A file with no readable audio answers with a Failure coded decode rather than an empty
        // array.
        assertEquals("decode", (host.call("platform", "decodeAudio", mapOf("path" to text.path)) as Host.Failure).code)
    }
}
