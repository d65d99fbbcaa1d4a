/*
 * Tracks the caregiver's location while on duty, through the system LocationManager. Each reading
 * runs under a mutex: it is stored, turned into time and distance to the saved hospital, published
 * to Estado.local and, if a minute has passed since the last successful send, posted to the
 * server. enviarAgora forces a send of the last reading. iniciar must run before any reading
 * arrives, and parar removes the listener.
 */
package com.welrevio.cuidador

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * A posição do cuidador durante o plantão: cada leitura vira tempo e distância até o hospital
 * (Rotas.trajeto), vai para Estado.local e segue para o servidor, no máximo uma vez por minuto
 * (ou na hora, com [enviarAgora]). Roda no escopo do PlantaoService.
 */
class Localizacao(private val ctx: Context, private val escopo: CoroutineScope) {

    private companion object {
        const val TAG = "CUIDADOR_LOCAL"
        /**
         * 15 seconds is the minimum time between readings, together with a 10 m minimum move set
         * in the request.
         */
        const val INTERVALO_LEITURA_MS = 15_000L
        /**
         * A throttle between sends measured from the last successful send. Readings in between
         * still update Estado.local.
         */
        const val INTERVALO_ENVIO_MS = 60_000L
    }

    private val gerenciador = ctx.getSystemService(LocationManager::class.java)
    /**
     * Each reading launches its own coroutine. The mutex in tratar makes them run one at a time.
     */
    private val ouvinte = LocationListener { l -> escopo.launch { tratar(l, enviarJa = false) } }

    /** Uma leitura por vez: a rota e o envio não se atropelam. */
    private val trava = Mutex()

    /**
     * Volatile because iniciar and enviarAgora read it outside the lock that writes it.
     */
    @Volatile private var ultima: Location? = null
    private var ultimoEnvio = 0L

    fun iniciar() {
        val permitido = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED }
        if (!permitido || gerenciador == null) {
            Log.w(TAG, "sem permissão de localização: o plantão segue sem enviar a posição")
            return
        }
        try {
            // Subscribes to each of the two providers the device has. ultima is written inside the
            // launched coroutine, so it may still be null when the second provider is checked, and
            // both can seed a last-known reading.
            for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                if (p !in gerenciador.allProviders) continue
                gerenciador.requestLocationUpdates(p, INTERVALO_LEITURA_MS, 10f, ouvinte, Looper.getMainLooper())
                if (ultima == null) gerenciador.getLastKnownLocation(p)?.let { ouvinte.onLocationChanged(it) }
            }
        } catch (e: SecurityException) {
            Log.w(TAG, "localização negada: ${e.message}")
        }
    }

    fun parar() {
        // runCatching means stopping without an earlier subscription, or with no manager, raises
        // nothing.
        runCatching { gerenciador?.removeUpdates(ouvinte) }
    }

    /** Reenvia a última posição já (com a rota refeita). null = ainda não há posição. */
    fun enviarAgora(): Unit? {
        val l = ultima ?: return null
        escopo.launch { tratar(l, enviarJa = true) }
        return Unit
    }

    private suspend fun tratar(l: Location, enviarJa: Boolean) = trava.withLock {
        ultima = l
        // The route is computed only when a hospital is saved. Otherwise time, distance and
        // estimado stay empty or false.
        val t = Config.hospital(ctx)?.let { Rotas.trajeto(l.latitude, l.longitude, it.lat, it.lng) }
        val anterior = Estado.local.value?.enviadoEm
        val local = Estado.Local(
            lat = l.latitude, lng = l.longitude, precisao = l.accuracy, quando = l.time,
            etaS = t?.segundos, distanciaM = t?.metros, enviadoEm = anterior, estimado = t?.estimado ?: false,
        )
        Estado.local.value = local
        val agora = System.currentTimeMillis()
        // Example: last send at 0 s. A reading at 45 s only updates the screen, and one at 61 s is
        // sent.
        if (!enviarJa && agora - ultimoEnvio < INTERVALO_ENVIO_MS) return@withLock
        try {
            Api.chamar(ctx, "localizacao", JSONObject()
                .put("lat", local.lat).put("lng", local.lng).put("precisao", local.precisao.toDouble())
                .put("quando", local.quando).put("eta_s", local.etaS ?: JSONObject.NULL)
                .put("distancia_m", local.distanciaM ?: JSONObject.NULL).put("estimado", local.estimado))
            // ultimoEnvio advances only after success, so a failed send is retried on the next
            // reading.
            ultimoEnvio = agora
            // enviadoEm is stamped only if Estado.local still holds this same object, so a value
            // written by other code in the meantime is not overwritten.
            if (Estado.local.value === local) Estado.local.value = local.copy(enviadoEm = agora)
        } catch (e: Exception) {
            Log.w(TAG, "não consegui enviar a posição: ${e.message}")
        }
    }
}
