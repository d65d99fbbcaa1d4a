/* Stand-in of the LiveKit SDK's tracks: a track is only a name; no frames (LiveKit.kt says why). */
package io.livekit.android.room.track

import io.livekit.android.renderer.TextureViewRenderer

open class Track(val name: String)

class VideoTrack(name: String) : Track(name) {
    fun addRenderer(renderer: TextureViewRenderer) = renderer.mostrar(this)

    fun removeRenderer(renderer: TextureViewRenderer) = renderer.mostrar(null)
}

class TrackPublication(val track: Track?)
