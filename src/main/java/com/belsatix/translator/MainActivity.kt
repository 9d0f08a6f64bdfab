package com.belsatix.translator

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.speech.RecognitionSupport
import android.speech.RecognitionSupportCallback
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.concurrent.Executors

class MainActivity : FlutterActivity() {
    private var channel: MethodChannel? = null
    private var pending: String? = null
    private var replaceable = false
    internal val main by lazy { Handler(Looper.getMainLooper()) }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Read before the channel exists; Dart collects it with takeSharedText.
        pending = extract(intent)
        val ch = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "pdl/platform")
        ch.setMethodCallHandler { call, result ->
            when (call.method) {
                "replaceText" -> {
                    // Trimmed, and blank text is refused. replaceable is cleared before finish()
                    // so a second replace returns false.
                    val text = (call.arguments as? String)?.trim().orEmpty()
                    if (replaceable && text.isNotEmpty()) {
                        replaceable = false
                        // The edited text goes back to the caller as the PROCESS_TEXT result.
                        setResult(RESULT_OK, Intent().putExtra(Intent.EXTRA_PROCESS_TEXT, text))
                        result.success(true)
                        finish()
                    } else {
                        result.success(false)
                    }
                }
                "takeSharedText" -> { result.success(pending); pending = null }
                "canReplaceText" -> result.success(replaceable)
                "sendText" -> result.success(
                    sendText(call.argument<String>("text") ?: "", call.argument<Boolean>("whatsapp") ?: true))
                "shareAudio" -> result.success(
                    shareAudio(call.argument<String>("path") ?: "", call.argument<Boolean>("whatsapp") ?: true))
                "decodeAudio" -> {
                    val path = call.argument<String>("path") ?: ""
                    // Decoding is capped at 300 s when the caller gives no limit.
                    val maxSec = call.argument<Int>("maxSeconds") ?: 300
                    // Decode off the main thread; answer back on it.
                    Thread {
                        try {
                            val pcm = decodeToPcm16k(path, maxSec)
                            // The result is answered on the main thread because the channel's
                            // reply is posted there.
                            main.post { result.success(pcm) }
                        } catch (e: Exception) {
                            main.post { result.error("decode", e.toString(), null) }
                        }
                    }.start()
                }
                "callActive" -> result.success(callActive())
                "takeSharedAudio" -> { result.success(pendingAudio); pendingAudio = null }
                "openSettings" -> result.success(openSettings(call.arguments as? String))
                else -> result.notImplemented()
            }
        }
        channel = ch
        // A "Replace…" launch can hand the edited text back to the calling app.
        replaceable = canReplace(intent)
        // A shared recording may arrive with the launch intent — stash it for take().
        importAudio(intent)
        // Warm the speech-out engine before the first request to speak.
        ensureTts()

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "pdl/audio").setMethodCallHandler { call, result ->
            when (call.method) {
                "outputs" -> result.success(outputs())
                // Can this process reach a validated network right now? Null when unknown.
                "hasInternet" -> result.success(hasInternet())
                // Speak a reply through the loudspeaker, reporting where it was routed.
                "speakOnSpeaker" -> speakOnSpeaker(
                    call.argument<String>("text") ?: "",
                    call.argument<String>("lang") ?: "en-US",
                    call.argument<Double>("rate") ?: 1.0,
                    result,
                )
                "stop" -> { stopLine(); result.success(true) }
                "awaitPlayback" -> awaitPlayback(result)
                "warm" -> { ensureTts(); result.success(ttsSpeakerReady) }
                // Which languages the on-device speech recognizer supports (Android 13+).
                "speechSupport" -> speechSupport(result)
                // Start the on-device speech pack download for a language tag.
                "downloadSpeechPack" -> result.success(downloadSpeechPack(call.argument<String>("tag") ?: ""))
                // Render a reply to an .m4a file (System TTS → WAV → AAC) and answer with its path.
                "synthToFile" -> synthToFile(
                    call.argument<String>("text") ?: "",
                    call.argument<String>("lang") ?: "en-US",
                    call.argument<Double>("rate") ?: 1.0, result)
                else -> result.notImplemented()
            }
        }
    }

    override fun onDestroy() {
        // Stop any reply and shut down both TTS engines; neither may outlive the activity.
        stopLine()
        try { ttsSpeaker?.shutdown() } catch (_: Exception) {}
        ttsSpeaker = null
        try { ttsFile?.shutdown() } catch (_: Exception) {}
        ttsFile = null
        ttsFileReady = false
        super.onDestroy()
    }

    // ── Loudspeaker reply ────────────────────────────────────────────────────────────────────
    // A dedicated TextToSpeech instance speaks the reply. On API 31+ the output is pinned to the
    // built-in speaker via MODE_IN_COMMUNICATION + setCommunicationDevice; releaseRoute() undoes
    // the pin, the focus hold and the mode. The route actually taken is reported back to Dart.

    private var ttsSpeaker: TextToSpeech? = null
    private var ttsSpeakerReady = false
    private val ttsSpeakerWaiters = ArrayList<() -> Unit>()
    private var routeTaken = false
    private var restoreMode: Int? = null
    private var focus: AudioFocusRequest? = null   // transient focus held while the reply speaks
    private val audio get() = getSystemService(AUDIO_SERVICE) as AudioManager
    private var startResult: MethodChannel.Result? = null
    private var doneResult: MethodChannel.Result? = null
    private var utterance: String? = null
    private var lastOutcome: Boolean? = null   // how the last utterance ended; survives its clearing

    // Creates the speaker engine once; queued requests run when its init completes.
    private fun ensureTts() {
        if (ttsSpeaker != null) return
        // The init result is moved to the main thread, so waiters run there. Only the first call
        // creates the engine.
        ttsSpeaker = TextToSpeech(this) { status -> main.post {
            ttsSpeakerReady = status == TextToSpeech.SUCCESS
            val waiting = ArrayList(ttsSpeakerWaiters); ttsSpeakerWaiters.clear()
            waiting.forEach { it() }
        } }
    }

    /**
     * Every field is nulled after use, so calling this twice is harmless.
     */
    private fun releaseRoute() {
        val a = audio
        // Un-pin the loudspeaker route (only if we took it) and release the focus hold.
        if (routeTaken && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) try { a.clearCommunicationDevice() } catch (_: Exception) {}
        routeTaken = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) focus?.let { try { a.abandonAudioFocusRequest(it) } catch (_: Exception) {} }
        focus = null
        restoreMode?.let { try { a.mode = it } catch (_: Exception) {} }
        restoreMode = null
    }
    private fun answerStart(map: Map<String, Any?>) { val r = startResult; startResult = null; r?.success(map) }
    private fun finishLine(ok: Boolean) {
        // lastOutcome is only set when a line was really running, so a repeated finish cannot
        // overwrite it.
        val wasActive = utterance != null
        utterance = null
        releaseRoute()
        if (wasActive) lastOutcome = ok
        // Has no effect when the start caller was already answered, because answerStart nulls it.
        answerStart(mapOf("ok" to false, "error" to "stopped before it started"))
        val done = doneResult; doneResult = null
        done?.success(ok)
    }

    // Whether an external output (Bluetooth, USB or wired) is connected.
    private fun externalOutputPresent(): Boolean =
        audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { d ->
            d.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
            d.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
            d.type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
            d.type == AudioDeviceInfo.TYPE_BLE_SPEAKER ||
            d.type == AudioDeviceInfo.TYPE_USB_DEVICE ||
            d.type == AudioDeviceInfo.TYPE_USB_HEADSET ||
            d.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
            d.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
        }

    private fun speakOnSpeaker(text: String, tag: String, rate: Double, result: MethodChannel.Result) {
        ensureTts()
        // Until the engine finishes init, the request is parked and replayed on readiness. The
        // answered flag lets exactly one of the replay or the 10 s timer answer. If init failed,
        // the replay parks again and its own timer answers.
        if (!ttsSpeakerReady) {
            var answered = false
            val run: () -> Unit = {
                if (!answered) { answered = true; speakOnSpeaker(text, tag, rate, result) }
            }
            ttsSpeakerWaiters.add(run)
            // Engine never comes online: answer instead of hanging the caller.
            main.postDelayed({
                if (!answered) {
                    answered = true; ttsSpeakerWaiters.remove(run)
                    result.success(mapOf("ok" to false, "error" to "speech engine not ready"))
                }
            }, 10_000L)
            return
        }
        val tts = ttsSpeaker!!
        // Stopping first settles the previous line's start and done callers with false. Otherwise
        // its late callbacks could answer into the new request.
        stopLine()          // cancel any previous line (settle its future) before starting a new one
        lastOutcome = null  // awaitPlayback must see THIS line, not the previous one's result
        val a = audio
        try {
            val external = externalOutputPresent()
            // This check runs after stopLine cleared restoreMode. Any communication mode seen here
            // therefore belongs to someone else.
            if (callActive()) {
                result.success(mapOf("ok" to false, "error" to "a call is using the phone's audio"))
                return
            }
            var speakerPinned = false
            var routeName = ""
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // MODE_IN_COMMUNICATION is required for the communication-device pin to apply.
                restoreMode = a.mode
                a.mode = AudioManager.MODE_IN_COMMUNICATION
                val fa = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
                val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(fa).build()
                focus = request
                a.requestAudioFocus(request)
                val spk = a.availableCommunicationDevices.firstOrNull { d -> d.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                if (spk != null && a.setCommunicationDevice(spk)) {
                    routeTaken = true
                    // Read the device that actually landed, not just the pin call's return.
                    val landed = a.communicationDevice
                    speakerPinned = landed?.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                    routeName = landed?.productName?.toString() ?: ""
                }
                if (!speakerPinned) {
                    // A failed pin is fully undone. With an external output present the reply is
                    // refused; otherwise it plays as media on the default route.
                    releaseRoute()
                    if (external) {
                        result.success(mapOf("ok" to false, "error" to "Android would not pin the phone speaker", "external" to true))
                        return
                    }
                }
            }
            // Voice-communication usage only when the speaker pin holds; media otherwise.
            val onSpeaker = speakerPinned || !external
            tts.setAudioAttributes(AudioAttributes.Builder()
                .setUsage(if (speakerPinned) AudioAttributes.USAGE_VOICE_COMMUNICATION else AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            tts.language = Locale.forLanguageTag(tag)
            tts.setSpeechRate(rate.toFloat())
            val id = "pdl_" + System.nanoTime()
            utterance = id
            startResult = result
            // The route labels are "2:" plus the device name when pinned, "external-unpinned", or
            // "2:default".
            val answer = mapOf("ok" to true, "speaker" to onSpeaker, "routed" to (if (speakerPinned) "2:$routeName" else if (external) "external-unpinned" else "2:default"), "communication" to speakerPinned)
            tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                // Callbacks arrive on an engine thread and are moved to the main thread. Those
                // carrying an older utterance id are ignored.
                override fun onStart(u: String?) { main.post { if (u == utterance) answerStart(answer) } }
                // Answers the start caller too, in case the engine skipped onStart.
                override fun onDone(u: String?) { main.post { if (u == utterance) { answerStart(answer); finishLine(true) } } }
                @Deprecated("Deprecated in Java")
                override fun onError(u: String?) { main.post { if (u == utterance) finishLine(false) } }
                override fun onError(u: String?, code: Int) { main.post { if (u == utterance) finishLine(false) } }
                override fun onStop(u: String?, interrupted: Boolean) { main.post { if (u == utterance) finishLine(false) } }
            })
            if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, Bundle(), id) != TextToSpeech.SUCCESS) {
                finishLine(false); return
            }
            // Safety net: an engine that never reports onStart must not leave the caller
            // hanging — answer after 1.5s if this line is still current.
            main.postDelayed({
                if (utterance == id) answerStart(answer)
            }, 1500L)
        } catch (e: Exception) {
            // Cleared first so the caller gets this exception's message, not finishLine's "stopped
            // before it started". That also keeps the result from being answered twice.
            startResult = null
            finishLine(false)
            result.success(mapOf("ok" to false, "error" to (e.message ?: e.toString())))
        }
    }

    private fun awaitPlayback(result: MethodChannel.Result) {
        // With no line running, this reports how the last line ended, or false if none has run
        // since the last start.
        if (utterance == null) result.success(lastOutcome ?: false)   // already ended → return how it ended
        else { doneResult?.success(false); doneResult = result }      // supersede any prior awaiter
    }

    private fun stopLine() {
        if (utterance != null) {
            try { ttsSpeaker?.stop() } catch (_: Exception) {}
            finishLine(false)
        }
    }

    // Each entry is "<AudioDeviceInfo.TYPE_*>:<productName>".
    private fun outputs(): List<String> {
        // Each type is the numeric AudioDeviceInfo constant.
        return audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).map { "${it.type}:${it.productName}" }
    }

    /** Can this process reach a network right now? null when the platform gives no clear answer.
     *  Exceptions are swallowed so a platform quirk never fails the method-channel call. */
    private fun hasInternet(): Boolean? {
        return try {
            val cm = getSystemService(ConnectivityManager::class.java) ?: return null
            val net = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(net) ?: return false
            // No internet capability means false. Internet that is not validated means null
            // (unknown).
            if (!caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)) false
            else if (caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)) true
            else null   // claims internet but not validated — say nothing rather than guess
        } catch (_: Exception) {
            null
        }
    }

    // ── On-device speech inventory (Android 13+) ────────────────────────────────────────────
    // Creates an on-device recognizer, queries its language support, and destroys it once the
    // single answer is given (or after a 5s timeout, answering null).
    private fun speechSupport(result: MethodChannel.Result) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            !SpeechRecognizer.isOnDeviceRecognitionAvailable(this)) {
            result.success(null)
            return
        }
        try {
            val sr = SpeechRecognizer.createOnDeviceSpeechRecognizer(this)
            var answered = false
            val timeout = Handler(Looper.getMainLooper())
            val callbacks = Executors.newSingleThreadExecutor()
            // All answers go through the main-thread handler, and only the first is delivered. The
            // recognizer is destroyed and the callback executor shut down right after it.
            fun answer(payload: Any?) {
                // The callback runs on a background executor; answer on the main thread.
                timeout.post {
                    if (answered) return@post
                    answered = true
                    result.success(payload)
                    try { sr.destroy() } catch (_: Exception) {}
                    callbacks.shutdown()
                }
            }
            sr.checkRecognitionSupport(
                Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH),
                callbacks,
                object : RecognitionSupportCallback {
                    override fun onSupportResult(support: RecognitionSupport) =
                        answer(mapOf(
                            "installed" to support.installedOnDeviceLanguages,
                            "pending" to support.pendingOnDeviceLanguages,
                            "supported" to support.supportedOnDeviceLanguages,
                            "online" to support.onlineLanguages,
                        ))
                    override fun onError(error: Int) = answer(mapOf("error" to error))
                })
            // A service that never answers must read as "unknown" (null), not as a hang.
            timeout.postDelayed({ answer(null) }, 5_000L)
        } catch (_: Exception) {
            result.success(null)
        }
    }

    // Start the on-device pack download for one language tag. Returns whether the request was
    // made; the recognizer is destroyed 10 s later.
    private fun downloadSpeechPack(tag: String): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            !SpeechRecognizer.isOnDeviceRecognitionAvailable(this)) return false
        return try {
            val sr = SpeechRecognizer.createOnDeviceSpeechRecognizer(this)
            sr.triggerModelDownload(
                Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE, tag))
            // The recognizer is kept for 10 s so the download request can be handed off before it
            // is destroyed.
            Handler(Looper.getMainLooper()).postDelayed({
                try { sr.destroy() } catch (_: Exception) {}
            }, 10_000L)
            true
        } catch (_: Exception) { false }
    }

    private val whatsApps = listOf("com.whatsapp", "com.whatsapp.w4b")

    private fun sendText(text: String, direct: Boolean): String {
        if (text.isBlank()) return ""
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        return launchShare(send, direct)
    }

    // Launch a share, preferring a direct WhatsApp/WhatsApp Business activity when `direct` is
    // wanted, falling back to the system chooser. Returns the package that opened, or "chooser",
    // or "" on failure.
    private fun launchShare(send: Intent, direct: Boolean): String {
        if (direct) {
            for (pkg in whatsApps) {
                // NEW_TASK is added to every launch. A package is only tried when it resolves, and
                // a failure moves on to the next one.
                val i = Intent(send).setPackage(pkg).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                if (i.resolveActivity(packageManager) != null) {
                    try { startActivity(i); return pkg } catch (_: Exception) { /* next */ }
                }
            }
        }
        return try {
            startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            "chooser"
        } catch (_: Exception) { "" }
    }

    // Whether a call holds the phone's audio. Communication mode counts only when it was not
    // set by our own loudspeaker reply (restoreMode is non-null while we hold it).
    private fun callActive(): Boolean {
        // Our own communication mode (restoreMode set) does not count as a call.
        val mode = audio.mode
        return mode == AudioManager.MODE_IN_CALL ||
            (mode == AudioManager.MODE_IN_COMMUNICATION && restoreMode == null) ||
            mode == AudioManager.MODE_CALL_SCREENING
    }

    private fun streamUri(i: Intent): Uri? {
        // The typed getter exists only on API 33+. Older versions use the deprecated untyped one
        // and cast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            i.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)?.let { return it }
        else @Suppress("DEPRECATION") (i.getParcelableExtra(Intent.EXTRA_STREAM) as? Uri)?.let { return it }
        // Some apps deliver the audio as ClipData or the data uri instead.
        i.clipData?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri?.let { return it }
        return i.data
    }

    // ── Shared recordings ────────────────────────────────────────────────────────────────────
    private var pendingAudio: String? = null   // a shared recording waiting for take() (cold start)

    /**
     * Relaunches from recents are ignored so an old share is not imported again.
     */
    private fun isAudioShare(i: Intent?): Boolean = i != null &&
        i.action == Intent.ACTION_SEND &&
        i.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY == 0 &&
        (i.type?.let { it.startsWith("audio/") || it == "application/ogg" || it == "video/ogg" } == true)

    // Copies the shared recording into app-private storage on a worker thread and hands its path
    // (or a "!"-prefixed error message) to Dart. Returns whether the intent was an audio share.
    private fun importAudio(i: Intent?): Boolean {
        if (!isAudioShare(i)) return false
        val share = i!!
        Thread {
            val path = try { extractAudio(share) ?: "!The shared recording was empty or missing." }
                catch (e: Exception) {
                    Log.w("PDL", "shared audio: $e")
                    "!Could not read the shared recording (${e.javaClass.simpleName}: ${e.message})."
                }
            // Delivered live when a channel exists, otherwise stashed for takeSharedAudio.
            main.post { channel?.invokeMethod("sharedAudio", path) ?: run { pendingAudio = path } }
        }.start()
        return true
    }

    private fun extractAudio(i: Intent): String? {
        val type = i.type ?: return null
        val uri = streamUri(i) ?: return null
        val dir = File(noBackupFilesDir, "shared_audio").apply { mkdirs() }
        // Anything older than 24 h (86,400,000 ms) is removed before the new copy is written.
        dir.listFiles()?.filter { System.currentTimeMillis() - it.lastModified() > 86_400_000L }
            ?.forEach { it.delete() }   // drop leftovers older than a day
        // Order matters: a type such as "audio/ogg; codecs=opus" or "video/ogg" maps to ogg before
        // the other checks run.
        val ext = when {
            type.contains("ogg") || type.contains("opus") -> "ogg"
            type.contains("mp4") || type.contains("m4a") || type.contains("aac") -> "m4a"
            type.contains("mpeg") || type.contains("mp3") -> "mp3"
            type.contains("wav") -> "wav"
            type.contains("amr") -> "amr"
            else -> "audio"
        }
        val out = File(dir, "note_${System.currentTimeMillis()}.$ext")
        var total = 0L
        contentResolver.openInputStream(uri)?.use { input ->
            out.outputStream().use { os ->
                val buf = ByteArray(65536)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    total += n
                    // Stops the copy at 40 MiB (41,943,040 bytes). The thrown error becomes a
                    // "!"-prefixed message in importAudio.
                    if (total > 40L * 1024 * 1024) error("audio too large")   // 40 MiB cap
                    os.write(buf, 0, n)
                }
            }
        } ?: return null
        if (total == 0L) return null
        return out.absolutePath
    }

    // Decodes the first audio track to 16 kHz mono PCM16 (little-endian), capped at maxSec seconds.
    private fun decodeToPcm16k(path: String, maxSec: Int): ByteArray {
        val extractor = MediaExtractor()
        extractor.setDataSource(path)
        var track = -1
        var format: MediaFormat? = null
        for (t in 0 until extractor.trackCount) {
            val f = extractor.getTrackFormat(t)
            if ((f.getString(MediaFormat.KEY_MIME) ?: "").startsWith("audio/")) { track = t; format = f; break }
        }
        if (track < 0 || format == null) {
            extractor.release()
            throw IllegalStateException("no audio in the file")
        }
        extractor.selectTrack(track)
        val codec = try { MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!) }
            catch (e: Exception) { extractor.release(); throw e }
        try {
            codec.configure(format, null, null, 0)
            codec.start()
        } catch (e: Exception) {
            codec.release(); extractor.release(); throw e
        }
        var srcRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        val out = ByteArrayOutputStream()
        val maxOut = maxSec * 16000L
        var written = 0L          // output samples written
        var acc = 0.0             // downsampling: sum of the source samples in the current bucket
        var accN = 0              // downsampling: number of samples in the current bucket
        var srcIndex = 0L         // source samples consumed
        // A bucket closes once the consumed count reaches a fractional boundary that grows by
        // srcRate/16000. At 48000 Hz every 3 samples average to one; at 44100 Hz the step is
        // 2.75625, so buckets hold 3 or occasionally 2 samples.
        var nextDown = srcRate / 16000.0   // downsampling: source index closing the next bucket
        var prev = 0f             // upsampling: previous source sample
        var upPos = 0.0           // upsampling: source position of the next output sample

        fun emit(d: Double) {
            if (written >= maxOut) return
            // Scales [-1, 1] to PCM16 and clamps overshoot, then writes low byte first. Samples
            // past maxOut are dropped, e.g. 300 s caps output at 4,800,000 samples (9.6 MB).
            val v = (d * 32767.0).coerceIn(-32768.0, 32767.0).toInt()
            out.write(v and 0xff)
            out.write((v shr 8) and 0xff)
            written++
        }

        // Feeds one mono source sample: box-averages when downsampling, interpolates linearly
        // when upsampling.
        fun push(x: Float) {
            val step = srcRate / 16000.0
            if (step >= 1.0) {
                acc += x
                accN++
                srcIndex++
                if (srcIndex >= nextDown) {
                    emit(acc / accN)
                    acc = 0.0
                    accN = 0
                    nextDown += step
                }
                return
            }
            // Upsampling emits every output position that falls between the previous sample (index
            // srcIndex-1) and this one. At 8000 Hz the step is 0.5, so each source sample yields
            // two outputs. The first sample interpolates from a silent prev at index -1.
            while (upPos <= srcIndex) {
                val frac = upPos - (srcIndex - 1)
                emit(prev + (x - prev) * frac.coerceIn(0.0, 1.0))
                upPos += step
            }
            prev = x
            srcIndex++
        }

        val info = MediaCodec.BufferInfo()
        var inEos = false; var outEos = false; var isFloat = false
        try {
            // Stops as soon as the cap is reached, without draining the rest of the file.
            while (!outEos && written < maxOut) {
                if (!inEos) {
                    val ii = codec.dequeueInputBuffer(10_000L)
                    if (ii >= 0) {
                        val buf = codec.getInputBuffer(ii)!!
                        val n = extractor.readSampleData(buf, 0)
                        if (n < 0) {
                            codec.queueInputBuffer(ii, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inEos = true
                        } else {
                            codec.queueInputBuffer(ii, 0, n, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val oi = codec.dequeueOutputBuffer(info, 10_000L)
                if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    val of = codec.outputFormat
                    srcRate = of.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    channels = of.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    isFloat = of.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                        of.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_FLOAT
                    // The decoder's real rate can differ from the container's. Re-derive the first
                    // bucket boundary, but only before any sample has been pushed, so buckets
                    // already counted keep their spacing.
                    if (srcIndex == 0L) nextDown = srcRate / 16000.0
                    continue
                }
                if (oi >= 0) {
                    val ob = codec.getOutputBuffer(oi)!!
                    ob.position(info.offset); ob.limit(info.offset + info.size)
                    val data = ob.slice().order(ByteOrder.LITTLE_ENDIAN)
                    if (isFloat) {
                        val fb = data.asFloatBuffer()
                        // Interleaved frames are averaged to mono. A trailing partial frame is
                        // left unread.
                        repeat(fb.remaining() / channels) {
                            var sum = 0f
                            repeat(channels) { sum += fb.get() }
                            push(sum / channels)
                        }
                    } else {
                        val sb = data.asShortBuffer()
                        repeat(sb.remaining() / channels) {
                            var sum = 0f
                            // Integer PCM16 is the default unless the output format declares
                            // float. Dividing by 32768 maps it to [-1, 1).
                            repeat(channels) { sum += sb.get() / 32768f }
                            push(sum / channels)
                        }
                    }
                    codec.releaseOutputBuffer(oi, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outEos = true
                }
            }
        } finally {
            try { codec.stop() } catch (_: Exception) {}
            codec.release()
            extractor.release()
        }
        return out.toByteArray()
    }

    // A warm relaunch delivers shared audio or text to the running engine, or stashes the text
    // for take() when no channel exists yet.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // A warm relaunch never offers "Replace…", even for a PROCESS_TEXT intent.
        replaceable = false
        // An audio share takes precedence; text is not looked for in the same intent.
        if (importAudio(intent)) return
        extract(intent)?.let { text ->
            channel?.invokeMethod("sharedText", text) ?: run { pending = text }
        }
    }

    // "Replace…" (PROCESS_TEXT) is possible only for an editable selection from a calling
    // activity; an explicit PROCESS_TEXT_READONLY=true disarms it.
    private fun canReplace(i: Intent?): Boolean = i != null &&
        i.action == Intent.ACTION_PROCESS_TEXT &&
        !i.getBooleanExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, false) &&
        i.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY == 0 &&
        callingActivity != null

    private fun extract(i: Intent?): String? {
        if (i == null) return null
        // An intent relaunched from recents carries a stale selection.
        if (i.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0) return null
        val raw = when (i.action) {
            // CharSequence may carry spans (colors/links); take the bare text
            Intent.ACTION_PROCESS_TEXT ->
                i.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)?.toString()
            Intent.ACTION_SEND ->
                if (i.type?.startsWith("text/") == true) i.getStringExtra(Intent.EXTRA_TEXT) else null
            else -> null
        }
        // Surrounding whitespace is removed, and text that ends up empty is treated as no text.
        return raw?.trim()?.takeIf { it.isNotEmpty() }
    }

    // ── Reply as an .m4a file ────────────────────────────────────────────────────────────────
    // System TTS writes a WAV; wavToM4a re-encodes its PCM as AAC-LC in MP4 on-device, and the
    // file path is handed to Dart for sharing.

    private var ttsFile: TextToSpeech? = null   // the file engine: separate from the speaker engine
    private var ttsFileReady = false
    private val ttsFileWaiters = ArrayList<() -> Unit>()

    private fun ensureFileTts(then: (Boolean) -> Unit) {
        // Waiters are queued even when init is already in flight, so concurrent requests all get
        // the single init result.
        if (ttsFileReady) { then(true); return }
        ttsFileWaiters.add { then(ttsFileReady) }
        if (ttsFile != null) return
        ttsFile = TextToSpeech(this) { status -> main.post {
            ttsFileReady = status == TextToSpeech.SUCCESS
            // A failed engine is shut down and forgotten, so the next request builds a new one.
            if (!ttsFileReady) { try { ttsFile?.shutdown() } catch (_: Exception) {}; ttsFile = null }
            val waiting = ArrayList(ttsFileWaiters); ttsFileWaiters.clear()
            waiting.forEach { it() }
        } }
    }

    private fun synthToFile(text: String, tag: String, rate: Double, result: MethodChannel.Result) {
        // Every exit goes through answer(), which only replies the first time. The 45 s timer and
        // engine callbacks can therefore race safely.
        var answered = false
        fun answer(m: Map<String, Any?>) { if (!answered) { answered = true; result.success(m) } }
        if (text.isBlank()) { answer(mapOf("ok" to false, "error" to "nothing to say")); return }
        // Every path must answer exactly once; the timer covers an engine that never calls back.
        main.postDelayed({ answer(mapOf("ok" to false, "error" to "the voice engine did not finish")) }, 45_000L)
        ensureFileTts { ok ->
            val tts = ttsFile
            if (!ok || tts == null) { answer(mapOf("ok" to false, "error" to "no voice engine")); return@ensureFileTts }
            val locale = Locale.forLanguageTag(tag)
            // Negative results (missing data, unsupported language) are refused before synthesis
            // starts.
            if (tts.isLanguageAvailable(locale) < TextToSpeech.LANG_AVAILABLE) {
                answer(mapOf("ok" to false, "error" to "no ${locale.displayLanguage} voice on this phone")); return@ensureFileTts
            }
            tts.language = locale
            tts.setSpeechRate(rate.toFloat())
            val dir = File(noBackupFilesDir, "share").apply { mkdirs() }
            // drop files older than a day
            dir.listFiles()?.filter { System.currentTimeMillis() - it.lastModified() > 86_400_000L }
                ?.forEach { it.delete() }
            val stamp = System.currentTimeMillis()
            val wav = File(dir, "reply_$stamp.wav")
            val m4a = File(dir, "PDL-reply-$stamp.m4a")
            val utid = "file_$stamp"
            tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(u: String?) {}
                override fun onDone(u: String?) {
                    if (u != utid) return
                    // encode off the callback thread
                    Thread {
                        try {
                            // The WAV is deleted only after a successful encode.
                            wavToM4a(wav, m4a); wav.delete()
                            main.post { answer(mapOf("ok" to true, "path" to m4a.absolutePath)) }
                        } catch (e: Exception) {
                            main.post { answer(mapOf("ok" to false, "error" to "could not encode the audio: $e")) }
                        }
                    }.start()
                }
                @Deprecated("Deprecated in Java")
                override fun onError(u: String?) { if (u == utid) main.post { answer(mapOf("ok" to false, "error" to "the voice engine failed")) } }
                override fun onError(u: String?, code: Int) { if (u == utid) main.post { answer(mapOf("ok" to false, "error" to "the voice engine failed ($code)")) } }
            })
            if (tts.synthesizeToFile(text, Bundle(), wav, utid) != TextToSpeech.SUCCESS)
                answer(mapOf("ok" to false, "error" to "the voice engine refused"))
        }
    }

    // WAV (PCM16) → AAC-LC .m4a, fully offline.
    internal fun wavToM4a(wavFile: File, out: File) {
        val wav = wavFile.readBytes()
        val bb = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        var rate = 22050; var channels = 1; var dataAt = -1; var dataLen = 0
        // Offset 12 skips the RIFF header ("RIFF", its size, "WAVE") to reach the first chunk.
        var p = 12
        // Walk the RIFF chunks up to the first "data" chunk.
        while (p + 8 <= wav.size) {
            val id = String(wav, p, 4, Charsets.US_ASCII)
            val size = bb.getInt(p + 4)
            when (id) {
                "fmt " -> { channels = bb.getShort(p + 10).toInt(); rate = bb.getInt(p + 12) }
                "data" -> { dataAt = p + 8; dataLen = if (size > 0) size else wav.size - dataAt; break }
            }
            // RIFF pads odd-sized chunks to an even length.
            p += 8 + size + (size and 1)
        }
        // A declared length longer than the file is cut to what is actually there.
        dataLen = dataLen.coerceAtMost(wav.size - dataAt)
        if (dataAt < 0 || dataLen <= 0) throw IllegalStateException("empty speech")
        val mime = MediaFormat.MIMETYPE_AUDIO_AAC
        val format = MediaFormat.createAudioFormat(mime, rate, channels).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, 64_000)
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384)
        }
        val codec = MediaCodec.createEncoderByType(mime)
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        codec.start()
        val muxer = MediaMuxer(out.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        var track = -1; var muxing = false
        val info = MediaCodec.BufferInfo()
        var fed = 0; var inEos = false; var outEos = false
        val bytesPerSecond = rate * channels * 2
        try {
            while (!outEos) {
                if (!inEos) {
                    val ii = codec.dequeueInputBuffer(10_000L)
                    if (ii >= 0) {
                        val buf = codec.getInputBuffer(ii)!!
                        buf.clear()
                        // At most 8192 bytes per buffer, under the 16384 max input size declared
                        // above. When nothing is left, the end-of-stream flag is queued.
                        val n = minOf(buf.capacity(), dataLen - fed, 8192)
                        // The timestamp comes from bytes fed so far. At 22050 Hz mono (44,100
                        // B/s), 8192 bytes advance it by about 185,759 µs.
                        val ptsUs = fed * 1_000_000L / bytesPerSecond
                        if (n <= 0) {
                            codec.queueInputBuffer(ii, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inEos = true
                        } else {
                            buf.put(wav, dataAt + fed, n)
                            codec.queueInputBuffer(ii, 0, n, ptsUs, 0)
                            fed += n
                        }
                    }
                }
                when (val oi = codec.dequeueOutputBuffer(info, 10_000L)) {
                    // The muxer can only add the track once the encoder reports its real output
                    // format. Output arriving before that is released unwritten.
                    MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> { track = muxer.addTrack(codec.outputFormat); muxer.start(); muxing = true }
                    in 0..Int.MAX_VALUE -> {
                        val ob = codec.getOutputBuffer(oi)!!
                        // Codec-config buffers are skipped because their data already travels in
                        // the track format.
                        if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && info.size > 0 && muxing) {
                            ob.position(info.offset); ob.limit(info.offset + info.size)
                            muxer.writeSampleData(track, ob, info)
                        }
                        codec.releaseOutputBuffer(oi, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outEos = true
                    }
                }
            }
        } finally {
            try { codec.stop() } catch (_: Exception) {}
            codec.release()
            if (muxing) try { muxer.stop() } catch (_: Exception) {}
            muxer.release()
        }
        // An output under 256 bytes is treated as holding no encoded audio.
        if (out.length() < 256) throw IllegalStateException("encoder wrote nothing")
    }

    // Shares a rendered reply. Only files sitting directly in our "share" directory are accepted;
    // the content uri is built from the package's file-provider authority and the file name.
    private fun shareAudio(path: String, direct: Boolean): String {
        val f = File(path)
        val dir = File(noBackupFilesDir, "share")
        // Canonical paths are compared, so a "../" path or symlink cannot point the share outside
        // the share directory.
        if (!f.exists() || f.parentFile?.canonicalPath != dir.canonicalPath) return ""
        // Only the file name goes into the uri, so the directory layout never reaches the
        // receiver.
        val uri = Uri.parse("content://" + packageName + ".files/" + f.name)
        val send = Intent(Intent.ACTION_SEND).setType("audio/mp4")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // ClipData carries the read grant along with the payload.
        send.clipData = ClipData.newRawUri(f.name, uri)
        return launchShare(send, direct)
    }

    // Open a system settings screen, trying candidates in order. Returns whether one opened.
    private fun openSettings(which: String?): Boolean {
        val candidates = when (which) {
            "tts" -> listOf("com.android.settings.TTS_SETTINGS", Settings.ACTION_SETTINGS)
            "voice_input" -> listOf(Settings.ACTION_VOICE_INPUT_SETTINGS, Settings.ACTION_SETTINGS)
            else -> listOf(Settings.ACTION_SETTINGS)
        }
        for (action in candidates) {
            try {
                startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return true
            } catch (_: ActivityNotFoundException) {
            } catch (_: SecurityException) {
            }
        }
        return false
    }
}
