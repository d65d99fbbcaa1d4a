/*
 * Geocodes the typed address on the IO dispatcher, builds the hospital from the trimmed name and
 * address, and sends it to the server. The hospital is saved on the phone and put in the hospital
 * state whether the server call succeeds or fails. The outcome text then goes to msg and salvando
 * is set back to false.
 */
package com.welrevio.cuidador

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Geocodifica o endereço digitado e salva o hospital no servidor e neste celular.
 * O trabalho bloqueante roda em Dispatchers.IO.
 */
suspend fun salvarHospitalDaTela(
    ctx: Context,
    endereco: MutableState<String>,
    nome: MutableState<String>,
    hospital: MutableState<Config.Hospital?>,
    msg: MutableState<String>,
    salvando: MutableState<Boolean>,
) {
    val resultado = withContext(Dispatchers.IO) {
        val coord = Rotas.geocodificar(ctx, endereco.value)
        if (coord == null) "Não achei esse endereço. Confira e tente de novo."
        else {
            val h = Config.Hospital(nome.value.trim(), endereco.value.trim(),
                coord.first, coord.second)
            runCatching {
                Api.chamar(ctx, "hospital", JSONObject().put("nome", h.nome)
                    .put("endereco", h.endereco).put("lat", h.lat).put("lng", h.lng))
            }.onFailure {
                Config.salvarHospital(ctx, h)
                hospital.value = h
                // Returning here skips the success path below, so the immediate location send only
                // happens after the server accepts the hospital.
                return@withContext "Salvo neste celular, mas o servidor recusou: ${it.message}"
            }
            Config.salvarHospital(ctx, h)
            hospital.value = h
            PlantaoService.enviarLocalizacaoAgora()
            "Hospital salvo."
        }
    }
    // These two writes run after withContext returns, back on the caller's dispatcher.
    msg.value = resultado
    salvando.value = false
}
