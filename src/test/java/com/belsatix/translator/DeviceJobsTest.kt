/*
 * Robolectric tests for the device-facing methods of the pdl/platform and pdl/audio channels: call
 * state from the audio mode, opening settings screens, listing outputs, network checks and
 * on-device speech support. Each test launches MainActivity through Host and calls methods as Dart
 * would. Phone state is set through Robolectric shadows before each call, and answers are read
 * from host.call.
 */
package com.belsatix.translator

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import android.speech.RecognizerIntent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSpeechRecognizer
import stubs.Host

@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest {
    /**
     * JUnit builds a new instance for each test, so every test starts on a freshly launched
     * activity with its own audio manager.
     */
    private val host = Host(Intent(Intent.ACTION_MAIN))
    private val audio = host.activity.getSystemService(AudioManager::class.java)!!

    @Test
    fun callActiveFollowsTheAudioMode() {
        // The default MODE_NORMAL gives false, and each of the three call modes must then give
        // true.
        assertEquals(false, host.call("platform", "callActive"))
        for (mode in listOf(AudioManager.MODE_IN_CALL, AudioManager.MODE_CALL_SCREENING, AudioManager.MODE_IN_COMMUNICATION)) {
            audio.mode = mode
            assertEquals(true, host.call("platform", "callActive"))
        }
    }

    @Test
    fun openSettingsTriesTheNextScreen() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        assertEquals(true, host.call("platform", "openSettings", "voice_input"))
        assertEquals(Settings.ACTION_VOICE_INPUT_SETTINGS, app.nextStartedActivity.action)
        // From here, startActivity fails for intents that no activity resolves. The tts screen has
        // nothing registered, so it gives false. Once a settings activity accepts ACTION_SETTINGS,
        // the same call succeeds, and the started action shows that tts falls back to general
        // settings.
        app.checkActivities(true)
        assertEquals(false, host.call("platform", "openSettings", "tts"))
        val settings = ComponentName("com.android.settings", "com.android.settings.Settings")
        shadowOf(host.activity.packageManager).addActivityIfNotPresent(settings)
        shadowOf(host.activity.packageManager).addIntentFilterForActivity(settings,
            IntentFilter(Settings.ACTION_SETTINGS).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        assertEquals(true, host.call("platform", "openSettings", "tts"))
        assertEquals(Settings.ACTION_SETTINGS, app.nextStartedActivity.action)
    }

    @Test
    fun outputsListTypeAndName() {
        shadowOf(audio).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build(), false)
        // Each output reads as type:name. The built-in speaker (TYPE_BUILTIN_SPEAKER, 2) that
        // every AudioManager starts with comes first, then the added TYPE_BLUETOOTH_A2DP (8)
        // device, and the builder names both robolectric.
        assertEquals(listOf("2:robolectric", "8:robolectric"), host.call("audio", "outputs"))
    }

    @Test
    fun hasInternetNeedsAValidatedNetwork() {
        val cm = host.activity.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // hasInternet has three answers. A network without INTERNET gives false, INTERNET without
        // VALIDATED gives null, and both together give true. Once no network is left, the answer
        // is false again.
        assertEquals(false, host.call("audio", "hasInternet"))
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        assertEquals(null, host.call("audio", "hasInternet"))
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        assertEquals(true, host.call("audio", "hasInternet"))
        shadowOf(cm).setDefaultNetworkActive(false)
        shadowOf(cm).clearAllNetworks()
        assertEquals(false, host.call("audio", "hasInternet"))
    }

    @Test
    fun speechSupportListsLanguagesAndPendingDownloads() {
        @Suppress("UNCHECKED_CAST")
        val support = host.call("audio", "speechSupport") as Map<String, List<String>>
        assertEquals(setOf("installed", "pending", "supported", "online"), support.keys)
        assertTrue("en-US" in support.getValue("installed") && "de-DE" in support.getValue("supported"))
        // speechSupport must destroy the recognizer it created in order to ask.
        assertTrue(Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed)

        assertEquals(true, host.call("audio", "downloadSpeechPack", mapOf("tag" to "fr-FR")))
        // A download request reaches the recognizer with the tag as EXTRA_LANGUAGE, and the next
        // speechSupport lists that tag under pending.
        val asked = Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).latestModelDownloadIntent
        assertEquals("fr-FR", asked!!.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        assertEquals(listOf("fr-FR"), (host.call("audio", "speechSupport") as Map<*, *>)["pending"])
    }

    @Test
    fun noOnDeviceRecognizer() {
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false)
        // Without on-device recognition, speechSupport answers null and downloadSpeechPack refuses
        // with false.
        assertEquals(null, host.call("audio", "speechSupport"))
        assertEquals(false, host.call("audio", "downloadSpeechPack", mapOf("tag" to "fr-FR")))
    }
}
