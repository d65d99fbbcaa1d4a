/*
 * Sends every server action as a blocking JSON POST to /api/cuidador.php, with the action name
 * added to the body and the phone-based token in a header. Any reply that is not both a 2xx status
 * and "ok": true becomes an ErroApi carrying the HTTP code and a readable message. Because execute
 * blocks, callers must run this off the main thread, as AcaoNotificacao does on Dispatchers.IO.
 */
package com.welrevio.cuidador

import android.content.Context
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

/** Cliente HTTP da API do cuidador (/api/cuidador.php): token no header
 *  X-Token e um campo "acao" no corpo. Erro sempre vem com mensagem legível. */
object Api {
    private val TIPO_JSON = "application/json".toMediaType()

    /**
     * callTimeout bounds the whole exchange, so a slow connect followed by a slow read still fails
     * after 40 seconds.
     */
    private val cliente = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(35, TimeUnit.SECONDS)
        .callTimeout(40, TimeUnit.SECONDS)
        .build()

    /**
     * Chama a ação `acao` com o corpo `corpo` (que recebe o campo "acao") e devolve
     * a resposta JSON. Lança [ErroApi] se o servidor recusar (HTTP ≠ 2xx) ou se a
     * resposta não vier com "ok": true.
     */
    @Throws(ErroApi::class, IOException::class, JSONException::class)
    fun chamar(ctx: Context, acao: String, corpo: JSONObject = JSONObject()): JSONObject {
        // This writes into the caller's object, so a JSONObject reused for another call has its
        // "acao" overwritten.
        corpo.put("acao", acao)
        val requisicao = Request.Builder()
            .url(Config.servidor(ctx).trimEnd('/') + "/api/cuidador.php")
            .header("X-Token", Config.token(ctx))
            .post(corpo.toString().toRequestBody(TIPO_JSON))
            .build()

        cliente.newCall(requisicao).execute().use { resposta ->
            val texto = resposta.body?.string().orEmpty()
            // An empty or non-JSON body becomes an empty object, so optBoolean("ok") is false and
            // the error reports the HTTP code instead of a JSONException escaping.
            val json = runCatching { JSONObject(texto) }.getOrDefault(JSONObject())
            // Both checks must pass: {"ok":false,"erro":"X"} with HTTP 200 still throws
            // ErroApi(200, "X").
            val ok = resposta.isSuccessful && json.optBoolean("ok")
            if (!ok) {
                throw ErroApi(
                    codigo = resposta.code,
                    mensagem = json.optString("erro").ifBlank { "O servidor respondeu HTTP ${resposta.code}." },
                    vinculado = if (json.has("vinculado")) json.optBoolean("vinculado") else null,
                )
            }
            return json
        }
    }

    /**
     * vinculado stays null when the reply lacks the field, so callers can tell an absent value
     * from false.
     */
    class ErroApi(
        val codigo: Int,
        mensagem: String,
        /** Só presente quando a resposta traz o campo "vinculado". */
        val vinculado: Boolean? = null,
    ) : Exception(mensagem)
}
