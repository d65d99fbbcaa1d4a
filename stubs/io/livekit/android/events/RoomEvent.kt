/* Stand-in of the LiveKit SDK's room events (see stubs/io/livekit/android/LiveKit.kt). */
package io.livekit.android.events

import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import kotlinx.coroutines.flow.SharedFlow

/**
 * Only five room event kinds exist here, while the LiveKit SDK defines many more.
 */
sealed class RoomEvent(val room: Room) {
    class ParticipantConnected(room: Room, val participant: RemoteParticipant) : RoomEvent(room)
    class ParticipantDisconnected(room: Room, val participant: RemoteParticipant) : RoomEvent(room)
    class TrackSubscribed(room: Room, val track: Track, val participant: RemoteParticipant) : RoomEvent(room)
    class TrackUnsubscribed(room: Room, val track: Track, val participant: RemoteParticipant) : RoomEvent(room)
    class Disconnected(room: Room, val error: Exception?) : RoomEvent(room)
}

class EventListenable<T>(val events: SharedFlow<T>)
