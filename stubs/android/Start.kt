// The start: the host's part of the app. Launches MainActivity under Robolectric with the launch
// intent given as arguments, then reads "platform|audio METHOD [JSON]", "relaunch <launch>" and
// "read URI" lines from standard input and prints what comes back, until the input ends.
package stubs

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import org.json.JSONObject
import org.json.JSONTokener
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

fun main(args: Array<String>) {
    System.setProperty("start.args", args.joinToString("\u0000"))
    val run = JUnitCore.runClasses(Session::class.java)
    run.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (run.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class Session {
    @Test
    fun run() {
        val args = System.getProperty("start.args").split('\u0000').filter { it.isNotEmpty() }
        // A "Replace…" selection comes from the editing app's activity.
        val caller = if (args.firstOrNull() == "process") ComponentName("com.example.notes", "com.example.notes.Editor") else null
        val host = Host(launchIntent(args), caller)
        var finished = false
        fun report(answer: Any?) {
            if (answer != Unit) println("-> ${show(answer)}")
            host.pushed().forEach { (channel, call) -> println("to Dart on $channel: ${call.method} ${show(call.arguments)}") }
            val app = shadowOf(RuntimeEnvironment.getApplication())
            // Activities the app starts are only recorded by Robolectric and printed here, not
            // launched as Android would launch them; draining the queue prints each one once.
            generateSequence { app.nextStartedActivity }.forEach { println("started: ${show(it)}") }
            val activity = shadowOf(host.activity)
            if (host.activity.isFinishing && !finished) {
                finished = true
                // The result set before finishing is only printed, not delivered to a calling
                // activity as on a device; the finished flag keeps it to one line.
                println("finished: result ${activity.resultCode} ${show(activity.resultIntent)}")
            }
        }
        host.runUntil(1) { false }
        report(Unit)
        System.`in`.bufferedReader().forEachLine { line ->
            val words = line.trim().split(Regex("\\s+"), limit = 3)
            when (words[0]) {
                "" -> {}
                "platform", "audio" -> {
                    val json = words.getOrNull(2)?.let { toKotlin(JSONTokener(it).nextValue()) }
                    report(host.call(words[0], words.getOrElse(1) { "" }, json))
                }
                "relaunch" -> { host.relaunch(launchIntent(line.trim().split(Regex("\\s+")).drop(1))); host.runUntil(1) { false }; report(Unit) }
                "read" -> {
                    val bytes = host.activity.contentResolver.openInputStream(Uri.parse(words.getOrElse(1) { "" }))!!.use { it.readBytes() }
                    println("read ${bytes.size} bytes")
                }
                else -> println("? platform|audio METHOD [JSON], relaunch [LAUNCH], read URI")
            }
        }
    }

    /** none: the launcher; process TEXT; send text/plain TEXT; send TYPE FILE (a stream). */
    private fun launchIntent(args: List<String>): Intent {
        val rest = args.drop(if (args.firstOrNull() == "send") 2 else 1).joinToString(" ")
        return when (args.firstOrNull()) {
            null -> Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            "process" -> Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, rest)
            "send" -> Intent(Intent.ACTION_SEND).setType(args[1]).apply {
                if (args[1].startsWith("text/")) putExtra(Intent.EXTRA_TEXT, rest)
                else putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(rest).absoluteFile))
            }
            else -> error("launch with nothing, process TEXT, send text/plain TEXT or send TYPE FILE")
        }
    }

    private fun toKotlin(json: Any?): Any? = when (json) {
        JSONObject.NULL -> null
        is JSONObject -> json.keys().asSequence().associateWith { toKotlin(json.get(it)) }
        else -> json
    }

    private fun show(value: Any?): String = when (value) {
        is ByteArray -> "${value.size} bytes"
        is String -> "\"$value\""
        is Intent -> listOfNotNull(value.action, value.`package`?.let { "package $it" }, value.type?.let { "type $it" },
            value.clipData?.let { "clip ${it.getItemAt(0).run { uri ?: text }}" }, "flags 0x" + Integer.toHexString(value.flags),
            value.extras?.let { show(it) }).joinToString(", ", "{", "}")
        is Bundle -> value.keySet().joinToString(", ", "extras {", "}") { "$it=${show(value.get(it))}" }
        else -> value.toString()
    }
}
