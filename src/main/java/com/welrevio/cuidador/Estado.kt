package com.welrevio.cuidador

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Estado compartilhado da app.
 * [StateFlow] guarda sempre o ultimo valor; [SharedFlow] e pra eventos pontuais.
 */
object Estado {

    data class Paciente(
        val vinculado: Boolean? = null, // null = ainda nao sei
        val nome: String = "Celeste",
        val online: Boolean = false,
        val vistoHaS: Int? = null,
        val erro: String? = null,
    )

    /** @param etaS tempo estimado de chegada, em segundos. */
    data class Local(
        val lat: Double,
        val lng: Double,
        val precisao: Float,
        val quando: Long,
        val etaS: Int?,
        val distanciaM: Int?,
        val enviadoEm: Long?,
        val estimado: Boolean,
    )

    data class Alerta(
        val id: String,
        val titulo: String,
        val texto: String,
        val lat: Double?,
        val lng: Double?,
        val emergencia: Boolean,
        val recebidoEm: Long,
    )

    /**
     * Collectors first see the defaults, with link status unknown and offline.
     */
    val paciente = MutableStateFlow(Paciente())
    /**
     * Holds only the latest alert: a newer one replaces any unhandled one, and it stays until set
     * back to null.
     */
    val alerta = MutableStateFlow<Alerta?>(null)

    /** Alguem esta ligando AGORA e ainda nao atendeu. */
    val chamadaRecebida = MutableStateFlow<ChamadaRecebida?>(null)

    /**
     * As a data class, assigning an equal call again does not re-notify collectors of
     * chamadaRecebida.
     */
    data class ChamadaRecebida(val sala: String, val de: String, val emergencia: Boolean)
    val local = MutableStateFlow<Local?>(null)
    val plantaoAtivo = MutableStateFlow(false)

    /** Mensagens curtas pra mostrar na tela. */
    val avisos = MutableSharedFlow<String>(extraBufferCapacity = 8)
}
