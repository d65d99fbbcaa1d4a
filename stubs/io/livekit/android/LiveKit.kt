/*
 * Stand-in of the LiveKit Android SDK (the real one needs WebRTC's Android-only native library and a
 * media server, neither of which runs here). Only the members that Sessao and App call. A room is
 * joined at the server stand-in (stubs/servidor), which tells who is in it; no media flows.
 */
package io.livekit.android

import android.content.Context
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.room.Room

data class RoomOptions(val adaptiveStream: Boolean = false, val dynacast: Boolean = false)

data class AudioOptions(val audioHandler: AudioSwitchHandler? = null)

data class LiveKitOverrides(val audioOptions: AudioOptions? = null)

object LiveKit {
    /**
     * Options and overrides are ignored here, while the real LiveKit.create applies them to the
     * room it builds.
     */
    fun create(
        appContext: Context,
        options: RoomOptions = RoomOptions(),
        overrides: LiveKitOverrides = LiveKitOverrides(),
    ): Room = Room()
}
