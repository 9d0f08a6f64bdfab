/*
 * Tests for speaking and rendering replies. speakOnSpeaker routes speech to the phone speaker,
 * using communication mode when it can. awaitPlayback waits for the line to end and restores the
 * audio state. synthToFile renders text to an m4a in noBackupFilesDir/share, and shareAudio hands
 * that file out through ShareProvider's content URI. The speech engine, speaker, recognizer and
 * codecs are those of the stubs package.
 */
package com.belsatix.translator

import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import stubs.Host

@RunWith(RobolectricTestRunner::class)
class ReplyTest {
    private val host = Host(Intent(Intent.ACTION_MAIN))
    private val audio = host.activity.getSystemService(AudioManager::class.java)!!
    private val say = mapOf("text" to "Good morning", "lang" to "en-US", "rate" to 1.0)

    @Test
    fun speaksOnThePinnedSpeaker() {
        assertEquals(true, host.call("audio", "warm"))
        // With the speaker among the communication devices, the reply is pinned to it in
        // communication mode and reported as routed to 2:robolectric.
        assertEquals(mapOf("ok" to true, "speaker" to true, "routed" to "2:robolectric", "communication" to true),
            host.call("audio", "speakOnSpeaker", say))
        // While the app itself holds communication mode for a reply, callActive must stay false,
        // even though that mode set from elsewhere counts as a call.
        assertEquals(false, host.call("platform", "callActive"))
        assertEquals(true, host.call("audio", "awaitPlayback"))
        // Once playback ends, the mode is back to NORMAL and no communication device stays set.
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        assertEquals(null, audio.communicationDevice)
    }

    @Test
    fun routesWithoutASpeaker() {
        shadowOf(audio).setAvailableCommunicationDevices(emptyList())
        // With no communication devices, the speaker is still reached through the default route,
        // without communication mode.
        assertEquals(mapOf("ok" to true, "speaker" to true, "routed" to "2:default", "communication" to false),
            host.call("audio", "speakOnSpeaker", say))
        shadowOf(audio).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build(), false)
        // A wired headset among the outputs means the speaker cannot be pinned. The app then
        // refuses and reports external, and the mode is left NORMAL.
        assertEquals(mapOf("ok" to false, "error" to "Android would not pin the phone speaker", "external" to true),
            host.call("audio", "speakOnSpeaker", say))
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        audio.mode = AudioManager.MODE_IN_CALL
        // A call that is already in progress is refused.
        assertEquals(mapOf("ok" to false, "error" to "a call is using the phone's audio"), host.call("audio", "speakOnSpeaker", say))
    }

    @Test
    fun stopAndASecondSpeakSettleTheLine() {
        host.call("audio", "speakOnSpeaker", say)
        val first = host.send("audio", "awaitPlayback")
        host.call("audio", "speakOnSpeaker", say)
        // send does not wait, so the first awaitPlayback is still open when the second speak
        // starts, and that speak settles it with false.
        assertEquals(listOf(false), first)
        assertEquals(true, host.call("audio", "stop"))
        // After stop, awaitPlayback answers false because nothing is playing.
        assertEquals(false, host.call("audio", "awaitPlayback"))
    }

    private fun render(text: String, lang: String) =
        host.call("audio", "synthToFile", mapOf("text" to text, "lang" to lang, "rate" to 1.2)) as Map<*, *>

    @Test
    fun rendersAReplyToM4a() {
        val rendered = render("See you tomorrow", "de-DE")
        assertEquals(true, rendered["ok"])
        val m4a = File(rendered["path"] as String)
        assertEquals(File(host.activity.noBackupFilesDir, "share"), m4a.parentFile)
        // More than 256 bytes shows that audio got through the encoder. The folder holds only the
        // m4a, so the WAV the engine wrote there is gone.
        assertTrue(m4a.name.startsWith("PDL-reply-") && m4a.name.endsWith(".m4a") && m4a.length() > 256)
        assertEquals(listOf(m4a.name), m4a.parentFile!!.list()!!.toList())
    }

    @Test
    fun renderRefusals() {
        // Blank text and a language with no voice are both refused before any synthesis starts.
        assertEquals(mapOf("ok" to false, "error" to "nothing to say"), render(" ", "en-US"))
        assertEquals(mapOf("ok" to false, "error" to "no Klingon voice on this phone"), render("Hi", "tlh"))
        // The engine cannot write its WAV where a plain file stands in place of the share folder.
        File(host.activity.noBackupFilesDir, "share").writeText("")
        // -3 is TextToSpeech.ERROR_SYNTHESIS, which the engine reports through onError when its
        // file cannot be written.
        assertEquals(mapOf("ok" to false, "error" to "the voice engine failed (-3)"), render("Hi", "en-US"))
    }

    @Test
    fun sharesARenderedReply() {
        val m4a = File(render("Thank you", "en-US")["path"] as String)
        assertEquals("chooser", host.call("platform", "shareAudio", mapOf("path" to m4a.path, "whatsapp" to true)))
        // The chooser carries the send intent in EXTRA_INTENT. Its URI is set both as EXTRA_STREAM
        // and as clip data, with read permission granted, so the receiving app can open it.
        val send = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = Uri.parse("content://com.belsatix.translator.files/${m4a.name}")
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        assertEquals(uri, send.clipData!!.getItemAt(0).uri)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("audio/mp4", host.activity.contentResolver.getType(uri))
        assertArrayEquals(m4a.readBytes(), host.activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
        // A missing file, even one reached through "..", and a file outside share both give an
        // empty answer instead of a URI.
        assertEquals("", host.call("platform", "shareAudio", mapOf("path" to "${m4a.parent}/../share/missing.m4a")))
        assertEquals("", host.call("platform", "shareAudio", mapOf("path" to File(host.activity.noBackupFilesDir, "x.m4a").apply { writeText("x") }.path)))
    }
}
