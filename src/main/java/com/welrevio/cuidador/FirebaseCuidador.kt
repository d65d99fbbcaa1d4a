package com.welrevio.cuidador

import android.content.Context
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Push (FCM): liga o Firebase com a configuração do próprio app e manda o token do aparelho ao
 * servidor, que usa esse token para avisar de chamadas e alertas. Sem configuração do Firebase,
 * o push fica desligado e o plantão segue só pelo servidor.
 */
object FirebaseCuidador {
    private const val TAG = "CUIDADOR_FCM"
    private val escopo = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun inicializar(ctx: Context) {
        runCatching { FirebaseApp.initializeApp(ctx) }
            .onSuccess { if (it == null) Log.i(TAG, "Firebase sem configuração: push desligado.") }
            .onFailure { Log.w(TAG, "Firebase não iniciou: ${it.message}") }
    }

    /** Pede o token ao FirebaseMessaging (só com o Firebase de pé) e o envia. */
    fun registrarToken(ctx: Context) {
        if (FirebaseApp.getApps(ctx).isEmpty()) return
        val app = ctx.applicationContext
        runCatching {
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { enviarToken(app, it) }
                .addOnFailureListener { Log.w(TAG, "sem token: ${it.message}") }
        }.onFailure { Log.w(TAG, "sem token: ${it.message}") }
    }

    /** Envia o token ao servidor fora da thread principal. */
    fun enviarToken(ctx: Context, token: String) {
        val app = ctx.applicationContext
        escopo.launch {
            runCatching { Api.chamar(app, "token_push", JSONObject().put("token_push", token)) }
                .onFailure { Log.w(TAG, "não consegui enviar o token: ${it.message}") }
        }
    }
}
