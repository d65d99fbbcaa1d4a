/*
 * Stand-in of the LiveKit SDK's room. connect joins the room at the server stand-in (POST
 * {url}/entrar with the room token), then asks {url}/estado every 300 ms who is in it and turns each
 * change into the SDK's events; a closed room, or one the server no longer knows, is Disconnected.
 */
package io.livekit.android.room

import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class Room internal constructor() {
    private val fluxo = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 64)
    val events = EventListenable(fluxo)
    val localParticipant = LocalParticipant()

    @Volatile
    var remoteParticipants: Map<String, RemoteParticipant> = emptyMap()
        private set

    private val escopo = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var url = ""
    private var token = ""

    suspend fun connect(url: String, token: String) {
        this.url = url.trimEnd('/')
        this.token = token
        aplicar(withContext(Dispatchers.IO) { pedir("entrar") })
        escopo.launch {
            while (isActive) {
                delay(300)
                val e = runCatching { pedir("estado") }.getOrNull()
                if (e == null || !e.optBoolean("aberta")) {
                    fluxo.emit(RoomEvent.Disconnected(this@Room, null))
                    return@launch
                }
                aplicar(e)
            }
        }
    }

    /** The real SDK prepares the view's drawing surface here; the placeholder needs nothing. */
    fun initVideoRenderer(renderer: TextureViewRenderer) = Unit

    /**
     * Stops the polling and sends sair from a new thread, ignoring any failure. No Disconnected
     * event is emitted, unlike the real release, which disconnects the room.
     */
    fun release() {
        escopo.cancel()
        if (token.isNotEmpty()) Thread { runCatching { pedir("sair") } }.start()
    }

    private suspend fun aplicar(estado: JSONObject) {
        val lista = estado.optJSONArray("participantes")
        val vistos = mutableMapOf<String, Pair<String, Boolean>>()
        for (i in 0 until (lista?.length() ?: 0)) {
            val p = lista!!.getJSONObject(i)
            vistos[p.getString("identidade")] = p.optString("nome") to p.optBoolean("video")
        }
        val antes = remoteParticipants
        val novos = antes.filterKeys { it in vistos }.toMutableMap()
        val eventos = mutableListOf<RoomEvent>()
        for ((id, p) in antes) if (id !in vistos) {
            faixa(p)?.let { eventos += RoomEvent.TrackUnsubscribed(this, it, p) }
            eventos += RoomEvent.ParticipantDisconnected(this, p)
        }
        for ((id, dados) in vistos) {
            val p = novos.getOrPut(id) {
                RemoteParticipant(id, dados.first).also { eventos += RoomEvent.ParticipantConnected(this, it) }
            }
            val antiga = faixa(p)
            if (dados.second == (antiga != null)) continue
            p.publicarVideo(dados.second, "câmera de ${dados.first}")
            eventos += faixa(p)?.let { RoomEvent.TrackSubscribed(this, it, p) }
                ?: RoomEvent.TrackUnsubscribed(this, antiga!!, p)
        }
        remoteParticipants = novos
        eventos.forEach { fluxo.emit(it) }
    }

    private fun faixa(p: RemoteParticipant): Track? = p.videoTrackPublications.firstOrNull()?.second

    private fun pedir(caminho: String): JSONObject {
        val corpo = JSONObject().put("token", token).toString().toRequestBody(JSON)
        cliente.newCall(Request.Builder().url("$url/$caminho").post(corpo).build()).execute().use {
            val json = JSONObject(it.body?.string().orEmpty().ifBlank { "{}" })
            if (!it.isSuccessful) throw IOException(json.optString("erro", "HTTP ${it.code}"))
            return json
        }
    }

    private companion object {
        val JSON = "application/json".toMediaType()
        val cliente = OkHttpClient()
    }
}
