/*
 * Runs the caregiver's on-duty shift as a foreground service that keeps polling a server and turns
 * its replies into shared state, notifications and session calls. onStartCommand promotes the
 * service to the foreground, marks the shift active, starts location reporting once and launches a
 * single polling loop. Each pass of the loop fetches the patient state, syncs the hospital when
 * linked, then waits for events and dispatches each known type to Estado, Notificacoes, Toque or
 * Sessao. Connection failures back off between 2 and 60 seconds. onDestroy clears the static
 * instance, stops location, cancels the scope and marks the shift inactive.
 */
package com.welrevio.cuidador

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * O plantão do cuidador: serviço em primeiro plano que consulta o servidor,
 * mantém o estado do paciente e trata os eventos da Celeste (alertas,
 * chamadas, encerramentos).
 */
class PlantaoService : Service() {

    companion object {
        private const val TAG = "CUIDADOR_PLANTAO"

        /** Sobe o foreground service. */
        fun iniciar(ctx: Context) {
            // startForegroundService can throw when the system refuses a foreground start, so a
            // failure here is only logged and the caller is not told.
            runCatching {
                ContextCompat.startForegroundService(ctx, Intent(ctx, PlantaoService::class.java))
            }.onFailure { Log.w(TAG, "não consegui iniciar o plantão: ${it.message}") }
        }

        /** Derruba o plantão. Devolve `true` se o serviço estava ativo. */
        fun parar(ctx: Context): Boolean = ctx.stopService(Intent(ctx, PlantaoService::class.java))

        /** A instância viva do serviço. */
        @Volatile var instancia: PlantaoService? = null
            /**
             * Set in onCreate and cleared in onDestroy, so enviarLocalizacaoAgora yields null
             * whenever no service is alive.
             */
            private set

        /**
         * Pede o envio imediato da localização. Devolve `null` se o plantão
         * não está de pé ou ainda não tem localização.
         */
        fun enviarLocalizacaoAgora(): Unit? =
            instancia?.localizacao?.enviarAgora()
    }

    /**
     * With the SupervisorJob, a failing child does not cancel its siblings, such as the polling
     * loop or the jobs Localizacao starts. The whole scope is cancelled in onDestroy.
     */
    private val escopo = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var laco: Job? = null
    private var localizacao: Localizacao? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        Notificacoes.criarCanais(this)
        instancia = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // If no foreground type is accepted, the service stops itself, and START_NOT_STICKY keeps
        // the system from restarting it.
        if (!entrarEmPrimeiroPlano()) {
            stopSelf()
            return START_NOT_STICKY
        }
        Estado.plantaoAtivo.value = true
        // Localizacao is created only once per service instance, even though onStartCommand runs
        // on every start request.
        if (localizacao == null) {
            val l = Localizacao(this, escopo)
            l.iniciar()
            localizacao = l
        }
        // The check covers both a null job and a finished one, so repeated start commands never
        // run two loops at once.
        if (laco?.isActive != true) laco = escopo.launch { plantao() }
        return START_STICKY
    }

    private fun entrarEmPrimeiroPlano(): Boolean {
        val n = Notificacoes.plantao(
            this, "De plantão: você recebe os avisos da Celeste."
        )
        // Below API 29 the overload of startForeground that takes a type is not available.
        if (Build.VERSION.SDK_INT < 29) {
            startForeground(Notificacoes.ID_PLANTAO, n)
            return true
        }
        // Tenta os tipos em ordem; no 34+ há o SPECIAL_USE como alternativa.
        val tipos = buildList {
            add(ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            if (Build.VERSION.SDK_INT >= 34) {
                add(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            }
        }
        // The first type the system accepts wins. A rejected type throws, and the next one is
        // tried.
        for (t in tipos) {
            try {
                startForeground(Notificacoes.ID_PLANTAO, n, t)
                return true
            } catch (e: Exception) {
                Log.w(TAG, "startForeground tipo=$t: ${e.message}")
            }
        }
        return false
    }

    private suspend fun plantao() {
        // The backoff sequence is 2000, 4000, 8000, 16000, 32000, then 60000, because the doubled
        // value of 64000 is capped.
        var espera = 2000L
        while (escopo.isActive) {
            try {
                val e = Api.chamar(this, "estado", JSONObject().put("nome", Config.nome(this)))
                atualizarPaciente(e)
                // While unlinked, the loop only polls the estado endpoint every 30 seconds and
                // skips the hospital sync and the event wait.
                if (!e.optBoolean("vinculado")) {
                    delay(30_000)
                    espera = (espera * 2).coerceAtMost(60_000)
                    continue
                }
                sincronizarHospital(e.optJSONObject("hospital"))
                val r = Api.chamar(this, "esperar")
                tratar(r.optJSONArray("eventos") ?: JSONArray())
                espera = 2000
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "plantão: ${e.message}")
                // copy keeps the last known patient fields and only sets the error text.
                Estado.paciente.value = Estado.paciente.value
                    .copy(erro = "Sem conexão com o servidor: ${e.message}")
                // A espera dobra até um teto e volta ao piso quando a conexão retorna.
                delay(espera)
                espera = (espera * 2).coerceAtMost(60_000)
            }
        }
    }

    private fun atualizarPaciente(e: JSONObject) {
        val i = e.optJSONObject("idoso") ?: JSONObject()
        // The whole Paciente is replaced, which also clears any earlier connection error.
        // visto_ha_s becomes null when the key is missing or holds JSON null.
        Estado.paciente.value = Estado.Paciente(
            vinculado = e.optBoolean("vinculado"),
            nome = i.optString("nome", "Celeste"),
            online = i.optBoolean("online"),
            vistoHaS = if (i.isNull("visto_ha_s")) null else i.optInt("visto_ha_s"),
            erro = null,
        )
    }

    private fun sincronizarHospital(h: JSONObject?) {
        // A hospital without a lat key is ignored, and the stored hospital stays as it is.
        if (h == null || !h.has("lat")) return
        val novo = Config.Hospital(
            nome = h.optString("nome"),
            endereco = h.optString("endereco"),
            lat = h.optDouble("lat"),
            lng = h.optDouble("lng"),
        )
        val atual = Config.hospital(this)
        // An unchanged hospital is not saved again.
        if (atual != null && atual.lat == novo.lat && atual.lng == novo.lng && atual.nome == novo.nome &&
            atual.endereco == novo.endereco
        ) return
        Config.salvarHospital(this, novo)
        // Mudou o hospital: envia a localização na hora.
        localizacao?.enviarAgora()
    }

    /**
     * Events are handled in array order. Entries that are not objects, and unknown tipo values,
     * are skipped.
     */
    private fun tratar(eventos: JSONArray) {
        for (i in 0 until eventos.length()) {
            val ev = eventos.optJSONObject(i) ?: continue
            val sala = ev.optString("sala")
            when (ev.optString("tipo")) {
                "alerta" -> {
                    val a = Estado.Alerta(
                        id = ev.optString("id"),
                        titulo = ev.optString("titulo", "Emergência"),
                        texto = ev.optString("texto"),
                        lat = if (ev.isNull("latitude")) null else ev.optDouble("latitude"),
                        lng = if (ev.isNull("longitude")) null else ev.optDouble("longitude"),
                        emergencia = ev.optBoolean("emergencia"),
                        recebidoEm = System.currentTimeMillis(),
                    )
                    Estado.alerta.value = a
                    Notificacoes.alerta(this, a)
                }

                "chamada_recebida" -> {
                    val c = Estado.ChamadaRecebida(
                        sala = sala,
                        de = ev.optString("de", "Celeste"),
                        emergencia = ev.optBoolean("emergencia"),
                    )
                    Estado.chamadaRecebida.value = c
                    Toque.comecar(this)
                    Notificacoes.chamada(this, c)
                }

                "encerrar" -> {
                    // The incoming call is cleared only if the ending room matches it, so ending
                    // another room leaves a different ringing call in place. Sessao is told in
                    // either case.
                    if (Estado.chamadaRecebida.value?.sala == sala) {
                        Estado.chamadaRecebida.value = null
                        Notificacoes.cancelarChamada(this)
                    }
                    Sessao.encerradaPeloOutroLado(sala)
                }

                "aceito" -> Estado.avisos.tryEmit("A Celeste aceitou.")

                "recusado" -> Sessao.recusada(sala)
            }
        }
    }

    override fun onDestroy() {
        // The instance is cleared first, so that location requests stop reaching a service that is
        // shutting down.
        instancia = null
        localizacao?.parar()
        escopo.cancel()
        Estado.plantaoAtivo.value = false
        super.onDestroy()
    }
}
