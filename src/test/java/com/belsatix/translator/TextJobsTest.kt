/*
 * Tests for text that other apps share in or ask to process, and for sending text out. Text
 * arrives by ACTION_SEND or ACTION_PROCESS_TEXT and is trimmed. After a cold start it is taken
 * once with takeSharedText, and after a relaunch it is pushed to Dart as sharedText. replaceText
 * hands edited text back to a calling editor, and sendText targets a com.whatsapp package or a
 * chooser.
 */
package com.belsatix.translator

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Host

@RunWith(RobolectricTestRunner::class)
class TextJobsTest {
    /**
     * Host sets this as the calling activity, which is what lets a PROCESS_TEXT result go back.
     */
    private val caller = ComponentName("com.example.notes", "com.example.notes.Editor")
    private fun sendText(text: String) = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    private fun processText(text: String) = Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, text)
    private fun started() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    @Test
    fun sharedTextIsTakenTrimmedOnce() {
        val host = Host(sendText("  Guten Tag \n"))
        assertEquals("Guten Tag", host.call("platform", "takeSharedText"))
        // A second take gives null because the first one consumed the text.
        assertEquals(null, host.call("platform", "takeSharedText"))
    }

    @Test
    fun blankOrRecentsLaunchGivesNoText() {
        assertEquals(null, Host(processText("   ")).call("platform", "takeSharedText"))
        val fromRecents = sendText("old").addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
        assertEquals(null, Host(fromRecents).call("platform", "takeSharedText"))
        // Only text/plain counts, so EXTRA_TEXT on an image share is ignored. Text that is blank
        // after trimming and launches from recents also give null.
        assertEquals(null, Host(Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_TEXT, "x")).call("platform", "takeSharedText"))
    }

    @Test
    fun warmRelaunchPushesText() {
        val host = Host(Intent(Intent.ACTION_MAIN))
        host.relaunch(processText(" Hola "))
        // A warm relaunch pushes the text instead of storing it, so takeSharedText has nothing
        // left.
        assertEquals(listOf("sharedText" to "Hola"), host.pushed().map { it.second.method to it.second.arguments })
        assertEquals(null, host.call("platform", "takeSharedText"))
    }

    @Test
    fun replaceHandsTheTextBackAndFinishes() {
        val host = Host(processText("colour"), caller)
        assertEquals(true, host.call("platform", "canReplaceText"))
        // A blank replacement is refused without finishing. A valid one returns RESULT_OK with the
        // trimmed text and finishes the activity, and later replacements are refused.
        assertEquals(false, host.call("platform", "replaceText", "  "))
        assertEquals(true, host.call("platform", "replaceText", " color "))
        assertEquals(Activity.RESULT_OK, shadowOf(host.activity).resultCode)
        assertEquals("color", shadowOf(host.activity).resultIntent.getStringExtra(Intent.EXTRA_PROCESS_TEXT))
        assertTrue(host.activity.isFinishing)
        assertEquals(false, host.call("platform", "replaceText", "again"))
    }

    @Test
    fun replaceIsRefusedWithoutAnEditableCaller() {
        val readOnly = processText("x").putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, true)
        // Replacing needs a PROCESS_TEXT launch not marked read-only, a caller to receive the
        // result, and that launch having started the activity. A warm relaunch with process text,
        // even with a caller, does not qualify.
        assertEquals(false, Host(readOnly, caller).call("platform", "canReplaceText"))
        assertEquals(false, Host(processText("x")).call("platform", "replaceText", "y"))
        val warm = Host(Intent(Intent.ACTION_MAIN), caller)
        warm.relaunch(processText("x"))
        assertEquals(false, warm.call("platform", "replaceText", "y"))
    }

    /**
     * Registers an activity in package pkg that accepts text/plain sends, so package queries find
     * that app.
     */
    private fun install(pkg: String) {
        val activity = ComponentName(pkg, "$pkg.Share")
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        pm.addActivityIfNotPresent(activity)
        pm.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_SEND, "text/plain").apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    @Test
    fun sendTextOpensWhatsApp() {
        install("com.whatsapp")
        install("com.whatsapp.w4b")
        val host = Host(Intent(Intent.ACTION_MAIN))
        // With both packages installed, com.whatsapp is chosen and the send names it as its
        // package. whatsapp false opens a chooser even so.
        assertEquals("com.whatsapp", host.call("platform", "sendText", mapOf("text" to "Hi", "whatsapp" to true)))
        val sent = started()
        assertEquals("com.whatsapp", sent.`package`)
        assertEquals("Hi", sent.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("chooser", host.call("platform", "sendText", mapOf("text" to "Hi", "whatsapp" to false)))
        assertEquals(Intent.ACTION_CHOOSER, started().action)
    }

    @Test
    fun sendTextFallsBackAndRefusesBlank() {
        val host = Host(Intent(Intent.ACTION_MAIN))
        // With neither package installed the answer is chooser. Once w4b is installed, a call
        // without the whatsapp key targets it, so a missing key acts like true.
        assertEquals("chooser", host.call("platform", "sendText", mapOf("text" to "Hi")))
        install("com.whatsapp.w4b")
        assertEquals("com.whatsapp.w4b", host.call("platform", "sendText", mapOf("text" to "Hi")))
        // Blank text gives an empty answer, even with whatsapp true.
        assertEquals("", host.call("platform", "sendText", mapOf("text" to " ", "whatsapp" to true)))
    }
}
