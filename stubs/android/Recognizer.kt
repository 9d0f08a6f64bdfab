// Stand-in for the phone's on-device speech recognizer: it answers checkRecognitionSupport from a
// plain inventory of languages, and a requested pack download shows as pending from then on.
package stubs

import android.app.Application
import android.content.Intent
import android.speech.RecognitionSupport
import android.speech.RecognitionSupportCallback
import android.speech.RecognizerIntent
import java.util.WeakHashMap
import java.util.concurrent.Executor
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSpeechRecognizerImpl

// Android 15 keeps the recognizer behind a proxy; the work is done in SpeechRecognizerImpl.
@Implements(className = "android.speech.SpeechRecognizerImpl", isInAndroidSdk = false)
class Recognizer : ShadowSpeechRecognizerImpl() {
    @Implementation
    override fun checkRecognitionSupport(recognizerIntent: Intent, executor: Executor,
        @ClassName("android.speech.RecognitionSupportCallback") supportListener: Any) {
        // The answer ignores recognizerIntent and comes from fixed lists. A requested download
        // stays pending and never moves to installed, whereas a real recognition service reports
        // its own, changing inventory.
        val support = RecognitionSupport.Builder()
            .setSupportedOnDeviceLanguages(SUPPORTED)
            .setInstalledOnDeviceLanguages(INSTALLED)
            .setPendingOnDeviceLanguages(pending.toList())
            .setOnlineLanguages(ONLINE)
            .build()
        executor.execute { (supportListener as RecognitionSupportCallback).onSupportResult(support) }
    }

    @Implementation
    override fun triggerModelDownload(recognizerIntent: Intent) {
        super.triggerModelDownload(recognizerIntent)
        recognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE)?.let { pending.add(it) }
    }

    companion object {
        private val SUPPORTED = listOf("en-US", "de-DE", "fr-FR", "es-ES", "ru-RU", "uk-UA")
        private val INSTALLED = listOf("en-US")
        private val ONLINE = SUPPORTED + listOf("pl-PL", "be-BY")
        // Each test's phone is a new application, with no downloads asked for yet.
        private val pendingByPhone = WeakHashMap<Application, LinkedHashSet<String>>()
        private val pending get() = pendingByPhone.getOrPut(RuntimeEnvironment.getApplication()) { LinkedHashSet() }
    }
}
