package com.welrevio.cuidador

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.location.Geocoder
import android.net.Uri
import android.util.Log
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Abrir rota até um ponto e calcular o tempo até ele.
 *
 * - NAVEGAR: é só um INTENT para o Waze/Google Maps, nós só entregamos o destino.
 * - CALCULAR O TEMPO: usamos o OSRM. Se a rede não responder, estimamos em linha reta
 *   (aproximado, e sinalizado como estimado).
 */
object Rotas {

    /**
     * estimado is true only when the time and distance come from the straight-line fallback, not
     * from OSRM.
     */
    data class Trajeto(val segundos: Int, val metros: Int, val estimado: Boolean)

    private const val TAG = "CUIDADOR_ROTA"
    const val WAZE = "com.waze"
    const val MAPS = "com.google.android.apps.maps"

    /* Um cliente compartilhado, com timeouts curtos: sem resposta, cai no estimado. */
    private val cliente = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()

    // --- Navegar ---------------------------------------------------------------------------

    fun instalado(ctx: Context, pacote: String): Boolean = runCatching {
        // getPackageInfo throws when the package is absent, and runCatching turns any throw into
        // false.
        ctx.packageManager.getPackageInfo(pacote, 0); true
    }.getOrDefault(false)

    /** Abre a URI com ACTION_VIEW, no pacote indicado se houver. Devolve false se nenhuma
        atividade atende a URI. */
    private fun abrir(ctx: Context, uri: String, pacote: String?): Boolean {
        return try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            if (pacote != null) intent.setPackage(pacote)
            // Required because ctx may not be an Activity, and starting an activity outside one
            // needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent); true
        } catch (_: ActivityNotFoundException) { false }
    }

    fun waze(ctx: Context, lat: Double, lng: Double) {
        val uri = "https://waze.com/ul?ll=$lat,$lng&navigate=yes"
        // With a null package, any app that handles https links can open it.
        if (!abrir(ctx, uri, WAZE)) abrir(ctx, uri, null) // sem o app, o browser trata
    }

    fun maps(ctx: Context, lat: Double, lng: Double) {
        // The google.navigation scheme is handled only by the Maps app. Without it, the web
        // directions URL is used.
        if (!abrir(ctx, "google.navigation:q=$lat,$lng&mode=d", MAPS))
            abrir(ctx, "https://www.google.com/maps/dir/?api=1&destination=$lat,$lng&travelmode=driving", null)
    }

    /** Buscar um hospital próximo do ponto atual, deixando o Waze/Maps procurar ao vivo. */
    fun hospitalProximoWaze(ctx: Context) {
        val uri = "https://waze.com/ul?q=hospital&navigate=yes"
        if (!abrir(ctx, uri, WAZE)) abrir(ctx, uri, null)
    }

    fun hospitalProximoMaps(ctx: Context) {
        // Coordinates 0,0 with a query let the map app search around the current position.
        if (!abrir(ctx, "geo:0,0?q=hospital", MAPS))
            abrir(ctx, "https://www.google.com/maps/search/hospital", null)
    }

    // --- Calcular o tempo -------------------------------------------------------------------

    /** Transforma o endereço em coordenada. Bloqueante: chame fora da thread principal. */
    @Suppress("DEPRECATION")
    fun geocodificar(ctx: Context, endereco: String): Pair<Double, Double>? = runCatching {
        // Returns null when nothing matches or the call throws, for example with no network.
        Geocoder(ctx, Locale("pt", "BR"))
            .getFromLocationName(endereco, 1)
            ?.firstOrNull()?.let { it.latitude to it.longitude }
    }.onFailure { Log.w(TAG, "geocoder: ${it.message}") }.getOrNull()

    /** Distância em linha reta (Haversine), em metros. */
    fun distanciaM(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val raio = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2).pow(2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
        return 2 * raio * asin(sqrt(a))
    }

    /** Tempo e distância por estrada (OSRM). Nunca devolve null: sem resposta, estima em
        linha reta multiplicada por 1,4, e o resultado sai marcado como estimado. */
    fun trajeto(origemLat: Double, origemLng: Double, destLat: Double, destLng: Double): Trajeto {
        // No routes, an HTTP failure or a timeout all yield null here, so the straight-line
        // estimate is used.
        val osrm = runCatching {
            // OSRM recebe LONGITUDE,latitude. Sem overview: precisamos do número, não do traçado.
            val url = "https://router.project-osrm.org/route/v1/driving/$origemLng,$origemLat;$destLng,$destLat?overview=false"
            val req = Request.Builder().url(url).header("User-Agent", "CelesteCuidador/1.0").build()
            cliente.newCall(req).execute().use { resp ->
                val rota = JSONObject(resp.body?.string().orEmpty())
                    .optJSONArray("routes")?.optJSONObject(0) ?: return@runCatching null
                // A missing field gives NaN from optDouble, and toInt turns it into 0.
                Trajeto(rota.optDouble("duration").toInt(), rota.optDouble("distance").toInt(), false)
            }
        }.onFailure { Log.w(TAG, "OSRM: ${it.message}") }.getOrNull()
        if (osrm != null) return osrm
        // Road distance is guessed as 1.4 times the straight line, so 1000 m straight becomes 1400
        // m.
        val metros = (distanciaM(origemLat, origemLng, destLat, destLng) * 1.4).toInt()
        // 30 km/h, em metros por segundo.
        return Trajeto(segundos = (metros / (30 / 3.6)).toInt(), metros = metros, estimado = true)
    }

    // --- Formatação -------------------------------------------------------------------------

    /** "12 min" / "1 h 5 min". */
    fun formatarTempo(segundos: Int): String {
        // Rounds up to whole minutes: 61 s gives 2 min, 3900 s gives 65 min, shown as "1 h 5 min".
        val min = (segundos + 59) / 60
        return when {
            min < 60 -> "$min min"
            else -> "${min / 60} h ${min % 60} min"
        }
    }

    fun formatarDistancia(metros: Int): String =
        if (metros < 1000) "$metros m" else String.format(Locale("pt", "BR"), "%.1f km", metros / 1000.0)
}
