/*
 * Handles the decline action from the incoming call notification without opening the app: it stops
 * the ringtone, cancels the notification, clears the pending incoming call, and then reports the
 * refusal to the server in the background.
 */
package com.welrevio.cuidador

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Recusa a chamada pela ação da notificação, sem abrir o app, e informa o servidor. */
class AcaoNotificacao : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action != RECUSAR) return
        Toque.parar()
        val sala = intent.getStringExtra("sala") ?: ""
        Notificacoes.cancelarChamada(ctx)
        Estado.chamadaRecebida.value = null
        // goAsync keeps the receiver alive after onReceive returns, until finish is called, so the
        // network request is not cut short.
        val pendente = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            // A failed request is ignored, because the local call state was already cleared above.
            runCatching { Api.chamar(ctx, "recusar", JSONObject().put("sala", sala)) }
            pendente.finish()
        }
    }

    companion object { const val RECUSAR = "com.welrevio.cuidador.RECUSAR" }
}
