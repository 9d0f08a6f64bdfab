// Stand-in for the Flutter host and its Dart side: launches MainActivity under Robolectric, calls
// its method channels as Dart would, and runs the app's main thread and timers until they answer.
package stubs

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.belsatix.translator.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class Host(launch: Intent, caller: ComponentName? = null) {
    /** An answer given through Result.error or Result.notImplemented. */
    data class Failure(val code: String, val message: String?)

    val controller = Robolectric.buildActivity(MainActivity::class.java, launch)
    val activity: MainActivity get() = controller.get()
    private val messenger get() = activity.flutterEngine!!.dartExecutor.binaryMessenger

    init {
        caller?.let { shadowOf(activity).setCallingActivity(it) }
        controller.setup()
    }

    /** Calls a method of channel pdl/[channel] as Dart would; its answer lands in the list returned. */
    fun send(channel: String, method: String, arguments: Any? = null): List<Any?> {
        val answers = ArrayList<Any?>()
        messenger.callFromDart("pdl/$channel", method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { answers.add(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                answers.add(Failure(errorCode, errorMessage))
            }
            override fun notImplemented() { answers.add(Failure("notImplemented", null)) }
        })
        return answers
    }

    /** Calls a method and waits up to [seconds] of app time for its answer. */
    fun call(channel: String, method: String, arguments: Any? = null, seconds: Long = 60): Any? {
        val answers = send(channel, method, arguments)
        runUntil(seconds) { answers.isNotEmpty() }
        check(answers.isNotEmpty()) { "$method gave no answer" }
        return answers[0]
    }

    /** Runs the main looper, letting app time pass with real time, until [done] or [seconds] of it. */
    fun runUntil(seconds: Long, done: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        repeat((seconds * 100).toInt()) {
            looper.idle()
            if (done()) return
            Thread.sleep(10)
            looper.idleFor(Duration.ofMillis(10))
        }
    }

    fun relaunch(intent: Intent) = controller.newIntent(intent)

    /** What the app sent to Dart since the last look. */
    fun pushed(): List<Pair<String, MethodCall>> = messenger.toDart.toList().also { messenger.toDart.clear() }
}
