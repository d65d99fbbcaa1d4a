/* Stand-in of the LiveKit SDK's participants (see stubs/io/livekit/android/LiveKit.kt). */
package io.livekit.android.room.participant

import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoTrack

open class Participant(val identity: String, val name: String?) {
    @Volatile
    var videoTrackPublications: List<Pair<TrackPublication, Track?>> = emptyList()
        internal set

    internal fun publicarVideo(ligado: Boolean, nome: String) {
        videoTrackPublications = if (ligado) {
            val t = VideoTrack(nome)
            listOf(TrackPublication(t) to t)
        } else emptyList()
    }
}

class RemoteParticipant(identity: String, name: String?) : Participant(identity, name)

class LocalParticipant : Participant("cuidador", null) {
    @Volatile
    var microfoneLigado = false
        private set

    /**
     * Only stores the flag and returns true, while the real SDK call publishes or mutes an actual
     * microphone track.
     */
    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        microfoneLigado = enabled
        return true
    }

    suspend fun setCameraEnabled(enabled: Boolean): Boolean {
        if (enabled != videoTrackPublications.isNotEmpty()) publicarVideo(enabled, "sua câmera")
        return true
    }
}
