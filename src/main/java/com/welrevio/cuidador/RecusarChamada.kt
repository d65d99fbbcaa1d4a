package com.welrevio.cuidador

import android.content.Context
import org.json.JSONObject

/** Recusa a chamada no servidor. Falhas são ignoradas. */
fun recusarChamada(context: Context, recebida: Estado.ChamadaRecebida) {
    // Any exception from Api.chamar is swallowed, and the caller gets no result.
    runCatching {
        Api.chamar(context, "recusar", JSONObject().put("sala", recebida.sala))
    }
}
