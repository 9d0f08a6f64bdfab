// Stand-in for the phone's built-in speaker: every AudioManager starts with one among its outputs
// and its communication devices.
package stubs

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioManager
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Every instance reports just one built-in speaker, unlike a real AudioManager, which lists the
 * phone's actual devices.
 */
@Implements(AudioManager::class)
class Speaker : ShadowAudioManager() {
    @RealObject
    private lateinit var real: AudioManager

    @Implementation
    protected fun __constructor__(context: Context) {
        Shadow.invokeConstructor(AudioManager::class.java, real, ClassParameter.from(Context::class.java, context))
        val speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()
        setOutputDevices(listOf(speaker))
        setAvailableCommunicationDevices(listOf(speaker))
    }
}
