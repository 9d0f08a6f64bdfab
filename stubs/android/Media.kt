// Stand-in for the phone's media stack: MediaExtractor opens a PCM WAV file by its path (its rate,
// channel count and samples, read from the file); the raw-audio decoder and the AAC encoder pass
// their bytes through unchanged.
package stubs

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@Implements(MediaExtractor::class)
class WavExtractor : ShadowMediaExtractor() {
    @Implementation
    override fun setDataSource(path: String) {
        reset()
        val wav = File(path).readBytes()
        val bb = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        var channels = 0; var rate = 0
        var p = if (wav.size > 12 && String(wav, 0, 4, Charsets.US_ASCII) == "RIFF") 12 else wav.size
        while (p + 8 <= wav.size) {
            val id = String(wav, p, 4, Charsets.US_ASCII)
            val size = bb.getInt(p + 4)
            if (id == "fmt ") { channels = bb.getShort(p + 10).toInt(); rate = bb.getInt(p + 12) }
            if (id == "data" && channels > 0) {
                val samples = wav.copyOfRange(p + 8, minOf(wav.size, p + 8 + size))
                addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, rate, channels), samples)
                break
            }
            p += 8 + size + (size and 1)
        }
        super.setDataSource(path)
    }
}

@Implements(MediaCodec::class)
class PassThroughCodec : ShadowMediaCodec() {
    @Implementation
    override fun __constructor__(name: String, nameIsType: Boolean, encoder: Boolean) {
        // The AAC encoder copies its PCM input unchanged, so the rendered m4a holds raw samples,
        // unlike Android's encoder, which compresses to AAC.
        val passThrough = CodecConfig(16384, 16384) { input, output -> output.put(input) }
        addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, passThrough)
        addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, passThrough)
        super.__constructor__(name, nameIsType, encoder)
    }
}
