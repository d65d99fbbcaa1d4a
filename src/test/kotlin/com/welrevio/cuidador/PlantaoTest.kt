/*
 * Checks on-duty mode. The toggle starts and stops PlantaoService, whose work shows up in the
 * shared Estado flows (paciente, alerta, chamadaRecebida, local), in notifications and on screen.
 * Each test drives the server substitute by going online, alerting, calling or changing the
 * hospital. It then waits on Estado, the notification manager or the server before asserting.
 */
package com.welrevio.cuidador

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PlantaoTest : Apoio() {
    /**
     * A getter, so every read sees the notifications posted up to that moment.
     */
    private val notificacoes get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))

    @Test fun chaveDoPlantaoSobeOServicoEMostraAPaciente() {
        configurar()
        servidor.ficarOnline(TOKEN, true)
        abrir()
        // Location is allowed before the toggle is pressed.
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        regra.onNode(isToggleable()).performClick()
        val servico = subirPlantao()
        // The foreground notification text equals the status line shown on screen.
        assertEquals("De plantão: você recebe os avisos da Celeste.",
            shadowOf(servico).lastForegroundNotification.extras.getString("android.text"))
        ate { Estado.paciente.value.online }
        regra.onNodeWithText("online").assertExists()
        regra.onNodeWithText("De plantão: você recebe os avisos da Celeste.").assertExists()
        assertEquals("Ana", servidor.cuidador(TOKEN)!!.nome)

        regra.onNode(isToggleable()).performClick()
        // Switching off must stop this service class.
        assertEquals(PlantaoService::class.java.name, shadowOf(ctx).nextStoppedService.component!!.className)
    }

    @Test fun semConexaoMostraOErroEDepoisOVinculoQueFalta() {
        configurar(vincular = false)
        // An address with no server behind it, so the first request fails with a connection error.
        Config.salvarServidor(ctx, "http://127.0.0.1:9")
        abrir()
        ligarPlantao()
        ate { Estado.paciente.value.erro != null }
        regra.onNodeWithText("Sem conexão com o servidor", substring = true).assertExists()
        Config.salvarServidor(ctx, servidor.url)
        // Compared with false, so a still unknown null value does not pass. After the url changes,
        // the same running duty recovers and clears the earlier error.
        ate { Estado.paciente.value.vinculado == false }
        regra.onNodeWithText("ainda não vinculado").assertExists()
        assertNull(Estado.paciente.value.erro)
    }

    @Test fun alertaDoPlantaoNotificaMostraRotaEDispensa() {
        configurar()
        ligarPlantao()
        abrir()
        servidor.alertar(TOKEN, "Caiu", "No banheiro", -23.5, -46.6, emergencia = true)
        ate { notificacoes.allNotifications.any { it.fullScreenIntent != null } }
        // single requires exactly one notification with a full-screen intent.
        val n = notificacoes.allNotifications.single { it.fullScreenIntent != null }
        // emergencia = true puts the siren sign before the title.
        assertEquals("🚨 Caiu", n.extras.getString("android.title"))
        regra.onNodeWithText("No banheiro").assertExists()
        regra.onNodeWithText("Waze").performClick()
        val rota = shadowOf(ctx).nextStartedActivity
        assertEquals(Rotas.WAZE, rota.`package`)
        // The route carries ll=lat,lng from the alert plus navigate=yes.
        assertEquals("https://waze.com/ul?ll=-23.5,-46.6&navigate=yes", rota.dataString)

        regra.onNodeWithText("Dispensar").performClick()
        // Dismissing clears the alert, removes its notification and returns to the duty screen.
        assertNull(Estado.alerta.value)
        assertTrue(notificacoes.allNotifications.none { it.fullScreenIntent != null })
        regra.onNodeWithText("Plantão").assertExists()
    }

    @Test fun chamadaDoPlantaoTocaERecusaOuCaiQuandoAOutraPontaEncerra() {
        configurar()
        ligarPlantao()
        abrir()
        val sala = servidor.chamar(TOKEN, emergencia = true)
        ate { notificacoes.allNotifications.any { it.category == Notification.CATEGORY_CALL } }
        assertTrue(Toque.tocando)
        regra.onNodeWithText("Celeste está chamando").assertExists()
        regra.onNodeWithText("Chamada de EMERGÊNCIA").assertExists()
        regra.onNodeWithText("Recusar").performClick()
        // Refusing reports the reason to the server, stops the ringing and removes the call
        // notification.
        ate { servidor.sala(sala)!!.fim == "recusada pelo cuidador" }
        assertTrue(!Toque.tocando)
        assertTrue(notificacoes.allNotifications.none { it.category == Notification.CATEGORY_CALL })

        val outra = servidor.chamar(TOKEN)
        ate { Estado.chamadaRecebida.value?.sala == outra }
        // The second call is ended from the server side, so it must clear itself with no tap.
        servidor.encerrar(outra)
        ate { Estado.chamadaRecebida.value == null }
        assertTrue(!Toque.tocando)
        regra.onNodeWithText("Plantão").assertExists()
    }

    @Test fun localizacaoVaiAoServidorComTempoAteOHospitalEVoltaQuandoEleMuda() {
        configurar()
        // The hospital is saved before duty starts, so the first upload already has a distance and
        // a travel time.
        Config.salvarHospital(ctx, Config.Hospital("Santa Casa", "Rua A", -23.55, -46.64))
        ligarPlantao()
        abrir()
        // With no position yet, enviarLocalizacaoAgora gives null.
        assertNull(PlantaoService.enviarLocalizacaoAgora())
        posicao(-23.5, -46.6)
        ate { Estado.local.value?.enviadoEm != null }
        val enviada = servidor.cuidador(TOKEN)!!.localizacoes.single()
        assertEquals(-23.5, enviada.getDouble("lat"), 0.0)
        assertTrue(enviada.getBoolean("estimado"))
        val local = Estado.local.value!!
        assertEquals(local.distanciaM, enviada.getInt("distancia_m"))
        // The expected line runs Rotas over the same local values and marks the figures as an
        // estimate.
        regra.onNodeWithText("Até o hospital: ${Rotas.formatarTempo(local.etaS!!)}, " +
            "${Rotas.formatarDistancia(local.distanciaM!!)} (estimado)").assertExists()

        // A hospital change made on the server reaches Config and causes a second upload with a
        // different distance.
        servidor.definirHospital(TOKEN, "Hospital Novo", "Rua B", -23.6, -46.7)
        ate { servidor.cuidador(TOKEN)!!.localizacoes.size == 2 }
        assertEquals("Hospital Novo", Config.hospital(ctx)!!.nome)
        assertTrue(servidor.cuidador(TOKEN)!!.localizacoes[1].getInt("distancia_m") != local.distanciaM)
    }
}
