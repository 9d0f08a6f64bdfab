// Stand-in for the phone's speech engine: Robolectric's TextToSpeech shadow, made to act. Init
// answers SUCCESS on the main thread; speak starts the line and ends it after a time that grows with
// the text; the voices and synthesizeToFile are Debian's espeak-ng.
package stubs

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import java.io.File
import java.util.Locale
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTextToSpeech

@Implements(TextToSpeech::class)
class SpeechEngine : ShadowTextToSpeech() {
    private val main = Handler(Looper.getMainLooper())
    private var line: Runnable? = null
    private var rate = 1f

    @Implementation
    override fun __constructor__(context: Context, listener: TextToSpeech.OnInitListener?, engine: String?,
                                 packageName: String?, useFallback: Boolean) {
        super.__constructor__(context, listener, engine, packageName, useFallback)
        main.post { listener?.onInit(TextToSpeech.SUCCESS) }
    }

    @Implementation
    fun setSpeechRate(speechRate: Float): Int {
        rate = speechRate
        return TextToSpeech.SUCCESS
    }

    @Implementation
    override fun speak(text: CharSequence, queueMode: Int, params: Bundle?, utteranceId: String?): Int {
        // queueMode is ignored. Every speak drops the utterance before it, as QUEUE_FLUSH does,
        // even for QUEUE_ADD, which on Android plays after it.
        stop()
        val done = Runnable { line = null; utteranceProgressListener?.onDone(utteranceId) }
        line = done
        main.post { utteranceProgressListener?.onStart(utteranceId) }
        main.postDelayed(done, ((300 + 60 * text.length) / rate).toLong())
        return TextToSpeech.SUCCESS
    }

    @Implementation
    override fun stop(): Int {
        // The dropped utterance gets no onStop callback, while Android's TextToSpeech reports a
        // stopped utterance through UtteranceProgressListener.onStop.
        line?.let { main.removeCallbacks(it) }
        line = null
        return TextToSpeech.SUCCESS
    }

    @Implementation
    override fun isLanguageAvailable(locale: Locale): Int = when (voiceFor(locale)) {
        null -> TextToSpeech.LANG_NOT_SUPPORTED
        "${locale.language}-${locale.country}".lowercase() -> TextToSpeech.LANG_COUNTRY_AVAILABLE
        else -> TextToSpeech.LANG_AVAILABLE
    }

    @Implementation
    override fun synthesizeToFile(text: CharSequence, params: Bundle?, file: File, utteranceId: String?): Int {
        val voice = voiceFor(currentLanguage ?: Locale.US) ?: return TextToSpeech.ERROR
        Thread {
            val ok = try {
                val espeak = ProcessBuilder("espeak-ng", "-v", voice, "-s", "${(175 * rate).toInt()}", "-w", file.path,
                    text.toString()).redirectErrorStream(true).start()
                espeak.inputStream.readAllBytes()
                espeak.waitFor() == 0 && file.isFile  // espeak-ng exits 0 even when it cannot write the file
            } catch (_: Exception) { false }
            if (ok) utteranceProgressListener?.onDone(utteranceId)
            else utteranceProgressListener?.onError(utteranceId, TextToSpeech.ERROR_SYNTHESIS)
        }.start()
        return TextToSpeech.SUCCESS
    }

    companion object {
        /** The languages of espeak-ng's voices, such as "en-us" or "de". */
        private val voices: Set<String> by lazy {
            val list = ProcessBuilder("espeak-ng", "--voices").start()
            list.inputStream.bufferedReader().readLines().drop(1).mapNotNull { it.trim().split(Regex("\\s+")).getOrNull(1) }.toSet()
        }

        /** The espeak-ng voice for a locale: its language and country, else its language (alone or in any country). */
        private fun voiceFor(locale: Locale): String? {
            val full = "${locale.language}-${locale.country}".lowercase()
            return if (full in voices) full
                else locale.language.takeIf { it in voices } ?: voices.firstOrNull { it.startsWith("${locale.language}-") }
        }
    }
}
