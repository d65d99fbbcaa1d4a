package com.welrevio.cuidador

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import servidor.ServidorSubstituto

/** Base dos testes: servidor substituto novo, estado do app zerado, espera por condições. */
@RunWith(RobolectricTestRunner::class)
abstract class Apoio {
    @get:Rule val regra = createEmptyComposeRule()
    val ctx: Application get() = ApplicationProvider.getApplicationContext()
    lateinit var servidor: ServidorSubstituto
    private val servicos = mutableListOf<ServiceController<*>>()

    companion object { const val TOKEN = "11987654321" }

    /**
     * O Compose aplica o estado escrito fora da composição num despacho da thread principal que,
     * sob o Robolectric, às vezes se perde entre um teste e outro; aí a tela nunca fica ociosa.
     * Aqui ele é aplicado a cada 20 ms.
     */
    private val aplicador = Executors.newSingleThreadScheduledExecutor()

    @Before fun prepararApoio() {
        aplicador.scheduleAtFixedRate({ Snapshot.sendApplyNotifications() }, 20, 20, TimeUnit.MILLISECONDS)
        // Os objetos do app vivem entre os testes do mesmo sandbox: volta tudo ao início.
        Config::class.java.getDeclaredField("cache").apply { isAccessible = true }.set(null, null)
        Sessao.encerrar(ctx)
        Toque.parar()
        Estado.paciente.value = Estado.Paciente()
        Estado.alerta.value = null
        Estado.chamadaRecebida.value = null
        Estado.local.value = null
        Estado.plantaoAtivo.value = false
        servidor = ServidorSubstituto(esperaMaxMs = 3000).iniciar()
    }

    @After fun encerrarApoio() {
        aplicador.shutdownNow()
        servicos.forEach { runCatching { it.destroy() } }
        servidor.close()
    }

    fun configurar(vincular: Boolean = true) {
        Config.salvarNome(ctx, "Ana")
        Config.salvarTelefone(ctx, TOKEN)
        Config.salvarServidor(ctx, servidor.url)
        if (vincular) servidor.vincular(TOKEN)
    }

    fun abrir(intent: Intent = Intent(ctx, MainActivity::class.java)): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(intent).also { regra.waitForIdle() }

    /** Sobe o plantão como o Android faria com o pedido que o app deixou. */
    fun subirPlantao(): PlantaoService {
        val pedido = shadowOf(ctx).nextStartedService
        check(pedido?.component?.className == PlantaoService::class.java.name) { "o app não pediu o plantão" }
        val c = Robolectric.buildService(PlantaoService::class.java, pedido).create().startCommand(0, 1)
        servicos += c
        return c.get()
    }

    fun ligarPlantao(): PlantaoService {
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        PlantaoService.iniciar(ctx)
        return subirPlantao()
    }

    /** Roda a thread principal até [cond] valer (ou falha em [segundos]). */
    fun ate(segundos: Int = 10, cond: () -> Boolean) {
        val fim = System.currentTimeMillis() + segundos * 1000L
        while (!cond()) {
            check(System.currentTimeMillis() < fim) { "a condição não chegou em $segundos s" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        regra.waitForIdle()
    }

    /** O GPS do aparelho dá uma posição. */
    fun posicao(lat: Double, lng: Double) = shadowOf(ctx.getSystemService(LocationManager::class.java))
        .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng })

    fun ateVer(texto: String) = ate { regra.onAllNodesWithText(texto).fetchSemanticsNodes().isNotEmpty() }
}
