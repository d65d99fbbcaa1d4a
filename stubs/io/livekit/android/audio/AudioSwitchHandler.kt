/* Stand-in of the LiveKit SDK's audio-output switch: it only keeps the preferred device order. */
package io.livekit.android.audio

import android.content.Context
import com.twilio.audioswitch.AudioDevice

class AudioSwitchHandler(context: Context) {
    var preferredDeviceList: List<Class<out AudioDevice>> = emptyList()
}
