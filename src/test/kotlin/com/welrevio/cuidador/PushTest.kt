/*
 * Checks how PushService handles data messages. receber builds a RemoteMessage from key-value
 * pairs and calls onMessageReceived directly, so tests see the effects on Estado, the ringing, the
 * call notification and the server without a real push. Robolectric builds the service on first
 * use in each test.
 */
package com.welrevio.cuidador

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushTest : Apoio() {
    private val push by lazy { Robolectric.buildService(PushService::class.java).create().get() }
    private val notificacoes get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))
    /**
     * Found by category; null means the call notification is gone.
     */
    private val chamadaNotificada get() = notificacoes.allNotifications.firstOrNull { it.category == Notification.CATEGORY_CALL }

    private fun receber(vararg dados: Pair<String, String>) = push.onMessageReceived(
        RemoteMessage.Builder("cuidador@fcm.googleapis.com").apply { dados.forEach { addData(it.first, it.second) } }.build(),
    )

    @Test fun pushDeChamadaTocaEAtenderPelaTelaEntraNaSala() {
        configurar()
        val sala = servidor.chamar(TOKEN, emergencia = true)
        receber("tipo" to "chamada", "sala" to sala, "de" to "Celeste", "emergencia" to "1")
        assertTrue(Toque.tocando)
        // The push rings and notifies before the app is ever opened.
        assertTrue(chamadaNotificada != null)
        abrir()
        regra.onNodeWithText("Chamada de EMERGÊNCIA").assertExists()
        regra.onNodeWithText("Atender").performClick()
        // Answering puts the caregiver in the server room and gives the session a remote
        // participant.
        ate { servidor.sala(sala)!!.cuidadorNaSala && Sessao.estado.value.remoto != null }
        assertFalse(Toque.tocando)
        assertNull(chamadaNotificada)
    }

    @Test fun recusarPelaNotificacaoAvisaOServidorSemAbrirOApp() {
        configurar()
        val sala = servidor.chamar(TOKEN)
        receber("tipo" to "chamada", "sala" to sala)
        // With no de key, the caller falls back to Paciente.
        assertEquals("Paciente", Estado.chamadaRecebida.value!!.de)
        // The only broadcast action is the refusal, which works without opening an activity.
        val recusar = chamadaNotificada!!.actions.map { it.actionIntent }.single { shadowOf(it).isBroadcast }
        recusar.send()
        ate { servidor.sala(sala)!!.fim == "recusada pelo cuidador" }
        assertNull(Estado.chamadaRecebida.value)
        assertFalse(Toque.tocando)
        assertNull(chamadaNotificada)
    }

    @Test fun outraPontaDesisteDaChamadaPeloPush() {
        // No configurar or abrir here, so the pushes alone must start the incoming call and then
        // end it.
        receber("tipo" to "chamada", "sala" to "s1")
        receber("tipo" to "atendeu", "sala" to "s1")
        assertNull(Estado.chamadaRecebida.value)
        assertFalse(Toque.tocando)
        assertNull(chamadaNotificada)
    }

    @Test fun pushDeAlertaComESemDados() {
        receber("tipo" to "alerta", "titulo" to "Caiu", "lat" to "-23.5", "lng" to "-46.6", "emergencia" to "1")
        val a = Estado.alerta.value!!
        assertEquals(-23.5, a.lat!!, 0.0)
        assertTrue(a.emergencia)
        assertEquals("🚨 Caiu", notificacoes.allNotifications.single().extras.getString("android.title"))

        // A second alert replaces the first. An unparsable lat gives null, a missing title gives
        // the default text and a missing emergencia gives false.
        receber("tipo" to "alerta", "lat" to "perto")
        assertEquals("Precisa de ajuda", Estado.alerta.value!!.titulo)
        assertNull(Estado.alerta.value!!.lat)
        assertFalse(Estado.alerta.value!!.emergencia)
    }

    @Test fun tokenNovoVaiAoServidor() {
        configurar()
        abrir() // sem configuração do Firebase, o app abre com o push desligado
        // Called directly, and the server must then receive the new token.
        push.onNewToken("token-do-aparelho")
        ate { servidor.cuidador(TOKEN)!!.tokenPush == "token-do-aparelho" }
    }
}
