/* Stand-in of the LiveKit SDK's video view: a plain placeholder, a solid panel with the track's name. */
package io.livekit.android.renderer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import io.livekit.android.room.track.VideoTrack

class TextureViewRenderer(context: Context) : View(context) {
    private var faixa: VideoTrack? = null
    private val tinta = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 36f
        textAlign = Paint.Align.CENTER
    }

    internal fun mostrar(track: VideoTrack?) {
        faixa = track
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(if (faixa != null) Color.rgb(0x1B, 0x5E, 0x20) else Color.DKGRAY)
        faixa?.let { canvas.drawText(it.name, width / 2f, height / 2f, tinta) }
    }
}
