/*
 * Keeps a single LiveKit video room open at a time and publishes its state to the UI through a
 * StateFlow. The entry points observar, ligar and atender go through abrir, which asks the server
 * via Api.chamar for url, token and sala. conectar then builds the Room, starts acompanhar on its
 * events, connects and arms a time limit. Every close path (encerrar, a Disconnected event, the
 * other side ending or refusing, a failed open) ends in liberarSala, and callbacks compare their
 * room against the current one so a stale room cannot overwrite state.
 */
package com.welrevio.cuidador

import android.content.Context
import android.util.Log
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.AudioOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/**
 * A sessão de vídeo: UMA sala por vez, ou a câmera do paciente ou uma
 * chamada. Aqui mora o ciclo da sala — conectar, observar a outra ponta
 * chegar, limite de tempo que FECHA à força, e desligar.
 */
object Sessao {
    /**
     * NENHUMA means no session; ativa is derived only from this, and every reset to a fresh Estado
     * returns to it.
     */
    enum class Modo { NENHUMA, OBSERVAR, CHAMADA }

    /**
     * Replaced whole on each update: copy keeps the other fields, while a fresh Estado clears
     * everything including sala, so later sala checks fail after a reset.
     */
    data class Estado(
        val modo: Modo = Modo.NENHUMA,
        val sala: String = "",
        val status: String = "",
        val conectando: Boolean = false,
        val remoto: VideoTrack? = null,
        val local: VideoTrack? = null,
        val nomeRemoto: String = "",
        val mudo: Boolean = false,
        val semCamera: Boolean = false,
        val limiteS: Long = 0,
        val iniciouEm: Long = 0,
    )

    private const val TAG = "CUIDADOR_VIDEO"

    private val _estado = MutableStateFlow(Estado())
    val estado: StateFlow<Estado> = _estado

    /**
     * Callbacks compare against this field by identity to decide whether they still belong to the
     * live session.
     */
    @Volatile
    var room: Room? = null
        private set

    /**
     * SupervisorJob keeps one failed child from cancelling the others; on Main, state writes run
     * on the UI thread except where a block switches to IO.
     */
    private val escopo = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var limite: Job? = null
    private var abertura: Job? = null

    val ativa: Boolean get() = _estado.value.modo != Modo.NENHUMA

    /** Pede pra ver o paciente. */
    fun observar(ctx: Context) = abrir(ctx, "observar", sala = null, Modo.OBSERVAR)

    /** Liga para o paciente, reaproveitando a sala atual se houver. */
    fun ligar(ctx: Context) =
        abrir(ctx, "ligar", sala = _estado.value.sala.ifBlank { null }, Modo.CHAMADA)

    /** Atende a ligação que está tocando. */
    fun atender(ctx: Context, sala: String) {
        Toque.parar()
        abrir(ctx, "atender", sala, Modo.CHAMADA)
    }

    /**
     * Sets conectando before the network call so the UI reacts at once; getString throws if url,
     * token or sala is missing, which lands in the generic catch.
     */
    private fun abrir(ctx: Context, acao: String, sala: String?, modo: Modo) {
        // applicationContext: não segura a Activity.
        val app = ctx.applicationContext
        _estado.value = _estado.value.copy(
            modo = modo,
            status = if (modo == Modo.OBSERVAR) "Pedindo para ver a Aurora…" else "Ligando…",
            conectando = true,
        )
        abertura = escopo.launch {
            try {
                // The body carries sala only when one is reused or answered, so observar always
                // sends an empty object.
                val j = withContext(Dispatchers.IO) {
                    Api.chamar(app, acao, JSONObject().apply {
                        if (sala != null) put("sala", sala)
                    })
                }
                // limite_s defaults to 600 seconds when the reply omits it.
                conectar(
                    app,
                    j.getString("url"),
                    j.getString("token"),
                    j.getString("sala"),
                    publicar = modo == Modo.CHAMADA,
                    modo = modo,
                    limiteS = j.optLong("limite_s", 600),
                )
            } catch (e: CancellationException) {
                // Rethrown so a cancel from encerrar is not reported as a failure and does not
                // reset state a second time.
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "$acao: ${e.message}")
                // Releases any room conectar had already created before the error, then shows the
                // message on a blank Estado.
                liberarSala()
                _estado.value = Estado(status = e.message ?: "Não consegui conectar.")
            }
        }
    }

    private suspend fun conectar(
        app: Context, url: String, token: String, sala: String,
        publicar: Boolean, modo: Modo, limiteS: Long,
    ) {
        liberarSala() // garante uma sala SÓ, mesmo se a anterior não fechou

        // Preferência de saída de áudio: fone BT, fone com fio, viva-voz,
        // fone do aparelho.
        val audio = AudioSwitchHandler(app).apply {
            preferredDeviceList = listOf(
                AudioDevice.BluetoothHeadset::class.java,
                AudioDevice.WiredHeadset::class.java,
                AudioDevice.Speakerphone::class.java,
                AudioDevice.Earpiece::class.java,
            )
        }
        val nova = LiveKit.create(
            app,
            RoomOptions(adaptiveStream = true, dynacast = true),
            overrides = LiveKitOverrides(
                audioOptions = AudioOptions(audioHandler = audio),
            ),
        )
        room = nova

        // Started before connect so events raised while connecting are already collected.
        escopo.launch { acompanhar(nova) }

        nova.connect(url, token)

        if (publicar) {
            // falha de microfone ou câmera só é registrada; a sessão segue
            runCatching { nova.localParticipant.setMicrophoneEnabled(true) }
                .onFailure { Log.w(TAG, "microfone: ${it.message}") }
            runCatching { nova.localParticipant.setCameraEnabled(true) }
                .onFailure { Log.w(TAG, "câmera: ${it.message}") }
        }

        // A fresh Estado, so mudo and semCamera start false again even if the previous session had
        // set them.
        _estado.value = Estado(
            modo = modo,
            sala = sala,
            conectando = false,
            limiteS = limiteS,
            iniciouEm = System.currentTimeMillis(),
        )
        atualizar(nova)

        // fecha a sessão quando o limite de tempo acaba
        limite?.cancel()
        limite = escopo.launch {
            // limiteS is in seconds, e.g. 600 becomes a 600000 ms delay.
            delay(limiteS * 1000)
            // The identity check keeps an old timer from ending a newer session.
            if (room === nova) encerrar(app, "Tempo esgotado. Você pode abrir de novo.")
        }
    }

    private suspend fun acompanhar(sala: Room) {
        sala.events.events.collect { e ->
            when (e) {
                is RoomEvent.TrackSubscribed,
                is RoomEvent.TrackUnsubscribed,
                is RoomEvent.ParticipantConnected,
                is RoomEvent.ParticipantDisconnected -> atualizar(sala)

                is RoomEvent.Disconnected -> {
                    // After liberarSala has nulled room, a Disconnected from the released room
                    // fails this check and is ignored.
                    if (room === sala) {
                        liberarSala()
                        _estado.value = Estado(status = "A conexão caiu.")
                    }
                }

                else -> Unit
            }
        }
    }

    private fun atualizar(sala: Room) {
        if (room !== sala) return
        // Only the first remote participant is shown; with several, the map's iteration order
        // picks it.
        val remoto = sala.remoteParticipants.values.firstOrNull()
        // The second element of each pair is the track; the safe cast drops entries that are
        // absent or not video.
        val videoRemoto = remoto?.videoTrackPublications
            ?.mapNotNull { it.second as? VideoTrack }
            ?.firstOrNull()
        val videoLocal = sala.localParticipant.videoTrackPublications
            .mapNotNull { it.second as? VideoTrack }
            .firstOrNull()
        // status SÓ descreve o que está faltando.
        val status = when {
            remoto == null -> "Esperando a Aurora entrar…"
            videoRemoto == null -> "A Aurora está sem câmera (só áudio)."
            else -> ""
        }
        _estado.value = _estado.value.copy(
            remoto = videoRemoto,
            local = videoLocal,
            status = status,
            nomeRemoto = remoto?.name.orEmpty(),
        )
    }

    fun alternarMicrofone() {
        val s = room ?: return
        // novo is the new muted flag and the microphone gets its negation, e.g. mudo false gives
        // novo true and setMicrophoneEnabled(false). State flips at once while the call runs
        // later.
        val novo = !_estado.value.mudo
        escopo.launch {
            runCatching { s.localParticipant.setMicrophoneEnabled(!novo) }
        }
        _estado.value = _estado.value.copy(mudo = novo)
    }

    fun alternarCamera() {
        val s = room ?: return
        val novo = !_estado.value.semCamera
        escopo.launch {
            runCatching { s.localParticipant.setCameraEnabled(!novo) }
            // Refreshes the local track so the preview follows the toggle.
            atualizar(s)
        }
        _estado.value = _estado.value.copy(semCamera = novo)
    }

    /** Desliga e pede pro servidor encerrar a sala. */
    fun encerrar(ctx: Context, mensagem: String = "") {
        // Read before the reset below clears sala.
        val s = _estado.value.sala
        // Cancels a pending abrir so a late server reply cannot reconnect after hang-up.
        abertura?.cancel()
        liberarSala()
        _estado.value = Estado(status = mensagem)
        if (s.isNotBlank()) {
            val app = ctx.applicationContext
            // Local state is already cleared, so this server call runs on IO and its errors are
            // ignored.
            escopo.launch(Dispatchers.IO) {
                runCatching { Api.chamar(app, "encerrar", JSONObject().put("sala", s)) }
            }
        }
    }

    /** O outro lado encerrou a sala. */
    fun encerradaPeloOutroLado(sala: String) = escopo.launch {
        // Ignores notices for a room that is not the current one, such as a session already closed
        // or replaced.
        if (_estado.value.sala != sala) return@launch
        liberarSala()
        _estado.value = Estado(status = "A Aurora encerrou.")
    }

    /** Recusado do outro lado: a tela de fazendo ligação tem que cair. */
    fun recusada(sala: String) = escopo.launch {
        // Same room check as encerradaPeloOutroLado, so only the matching outgoing call is
        // dropped.
        if (_estado.value.sala != sala) return@launch
        liberarSala()
        _estado.value = Estado(status = "O paciente não quis agora.")
    }

    /** Limpa o recado quando não há sessão ativa. */
    fun limparStatus() {
        // Leaves an active session's status untouched.
        if (!ativa) _estado.value = Estado()
    }

    private fun liberarSala() {
        // Cancelling here covers every close path, so no timer outlives its room.
        limite?.cancel()
        val s = room
        // Nulled before release so identity checks in callbacks already see the room as gone.
        room = null
        // Release errors are ignored so callers always reach their state reset.
        runCatching { s?.release() }
    }
}
