package com.welrevio.cuidador

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Recebe as mensagens FCM.
 *
 *   alerta    → publica o alerta e mostra a notificação
 *   chamada   → registra a chamada recebida, toca e notifica
 *   atendeu/recusou/encerrar → para o toque e cancela o aviso da chamada
 *
 * Cada ação roda dentro de `runCatching`, com as falhas registradas no log.
 */
class PushService : FirebaseMessagingService() {

    private val TAG = "AIVE_FCM"

    override fun onNewToken(token: String) {
        // Only the first 12 characters of the token are logged.
        Log.i(TAG, "Token novo: ${token.take(12)}…")
        FirebaseCuidador.enviarToken(this, token)
    }

    override fun onMessageReceived(mensagem: RemoteMessage) {
        val d = mensagem.data
        // Messages without "tipo" are dropped.
        val tipo = d["tipo"] ?: return
        Log.i(TAG, "Push recebido: $tipo")
        val sala = d["sala"].orEmpty()
        val de = d["de"].orEmpty().ifBlank { "Paciente" }

        when (tipo) {
            "chamada" -> runCatching {
                // emergencia is true only for the exact string "1".
                val c = Estado.ChamadaRecebida(sala, de, d["emergencia"] == "1")
                Estado.chamadaRecebida.value = c
                Toque.comecar(this)
                Notificacoes.chamada(this, c)
            }.onFailure { Log.w(TAG, "Falha ao tratar push de chamada: ${it.message}") }

            "alerta" -> runCatching {
                val a = Estado.Alerta(
                    id = d["id"].orEmpty().ifBlank { System.currentTimeMillis().toString() },
                    titulo = d["titulo"].orEmpty().ifBlank { "Precisa de ajuda" },
                    texto = d["texto"].orEmpty(),
                    lat = d["lat"]?.toDoubleOrNull(),
                    lng = d["lng"]?.toDoubleOrNull(),
                    emergencia = d["emergencia"] == "1",
                    recebidoEm = System.currentTimeMillis(),
                )
                Estado.alerta.value = a
                Notificacoes.alerta(this, a)
            }.onFailure { Log.w(TAG, "Falha ao tratar push de alerta: ${it.message}") }

            // A outra ponta mudou de ideia: derruba o toque e cancela o aviso.
            "encerrar", "recusou", "atendeu" -> {
                Toque.parar()
                Notificacoes.cancelarChamada(this)
                Estado.chamadaRecebida.value = null
            }
        }
    }
}
