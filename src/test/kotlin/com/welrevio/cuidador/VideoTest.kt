/*
 * Checks the video screen that Sessao runs over the LiveKit stubs. A view or call request creates
 * a room at the server substitute, and the stub Room polls who is in it. Sessao.estado holds the
 * remote and local tracks and the status text shown. The server plays the other side by joining
 * without video, accepting, refusing or closing. Tests wait on Sessao.estado or the server's room
 * record before asserting.
 */
package com.welrevio.cuidador

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class VideoTest : Apoio() {
    private val sessao get() = Sessao.estado.value
    /**
     * Uses the session's room name once it is known, and otherwise the newest room on the server
     * for TOKEN; the !! fails the test if there is none.
     */
    private val sala get() = servidor.sala(sessao.sala.ifBlank { servidor.salas(TOKEN).last().nome })!!

    @Test fun verACameraDaPacienteEDesligar() {
        configurar()
        abrir()
        regra.onNodeWithText("Ver a Celeste").performClick()
        ate { sessao.remoto != null }
        // Viewing opens an observar room, while calling opens a chamada room.
        assertEquals("observar", sala.modo)
        assertTrue(sala.cuidadorNaSala)
        regra.onNodeWithText("Celeste").assertExists()
        regra.onNodeWithText("Tempo restante", substring = true).assertExists()

        // Joining without video drops the remote track and shows the audio-only message.
        servidor.entrar(sala.nome, comVideo = false)
        ate { sessao.remoto == null }
        regra.onNodeWithText("A Aurora está sem câmera (só áudio).").assertExists()
        // The name is kept before hanging up, since sala reads it through Sessao.
        val nome = sala.nome
        regra.onNodeWithText("Desligar").performClick()
        ate { servidor.sala(nome)!!.fim == "encerrada pelo cuidador" }
        regra.onNodeWithText("Plantão").assertExists()
    }

    @Test fun desligarAntesDoServidorResponderNaoEntraNaSala() {
        configurar()
        abrir()
        // O servidor segura o pedido até a trava ser solta.
        val trava = servidor.javaClass.getDeclaredField("trava").apply { isAccessible = true }
            .get(servidor) as java.util.concurrent.locks.ReentrantLock
        trava.lock()
        regra.onNodeWithText("Ver a Celeste").performClick()
        regra.onNodeWithText("Pedindo para ver a Aurora…").assertExists()
        regra.onNodeWithText("Desligar").performClick()
        trava.unlock()
        ate { servidor.salas(TOKEN).isNotEmpty() }
        // About a second of looper runs, 50 × 20 ms, lets any late reply be handled before
        // checking that the session stayed closed.
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertFalse(Sessao.ativa)
        assertEquals("", sessao.status)
        // The room exists on the server, but the caregiver never joined it.
        assertFalse(servidor.salas(TOKEN).single().cuidadorNaSala)
    }

    @Test fun limiteDeTempoFechaASala() {
        configurar()
        // A one-second limit, which the test passes by moving the main looper two seconds ahead.
        servidor.limiteS = 1
        abrir()
        regra.onNodeWithText("Ver a Celeste").performClick()
        ate { sessao.remoto != null }
        val nome = sala.nome
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        ate { servidor.sala(nome)!!.fim == "encerrada pelo cuidador" }
        regra.onNodeWithText("Tempo esgotado. Você pode abrir de novo.").assertExists()
        regra.onNodeWithText("Fechar").performClick()
        // Fechar removes the time-out message.
        regra.onNodeWithText("Tempo esgotado. Você pode abrir de novo.").assertDoesNotExist()
    }

    @Test fun ligarParaAPacienteComMicrofoneCameraEAceite() {
        configurar()
        ligarPlantao()
        abrir()
        regra.onNodeWithText("Ligar").performClick()
        ate { sessao.sala.isNotBlank() && sessao.local != null }
        assertEquals("chamada", sala.modo)
        regra.onNodeWithText("Esperando a Aurora entrar…").assertExists()
        regra.onNodeWithText("Microfone").performClick()
        regra.onNodeWithText("Mudo").assertExists()
        // The mute shows on screen and also reaches the local participant's flag.
        ate { Sessao.room?.localParticipant?.microfoneLigado == false }
        regra.onNodeWithText("Câmera").performClick()
        // Turning the camera off removes the local track.
        ate { sessao.local == null }
        regra.onNodeWithText("Sem câmera").assertExists()

        servidor.aceitar(sala.nome)
        // Acceptance brings the remote video and a toast.
        ate { sessao.remoto != null && ShadowToast.getTextOfLatestToast() == "A Celeste aceitou." }
        val nome = sala.nome
        regra.onNodeWithText("Desligar").performClick()
        ate { servidor.sala(nome)!!.fim == "encerrada pelo cuidador" }
    }

    @Test fun quedaOuRecusaDoOutroLadoFechaATela() {
        configurar()
        abrir()
        regra.onNodeWithText("Ver a Celeste").performClick()
        ate { sessao.remoto != null }
        servidor.encerrar(sala.nome) // sem plantão, só a sala fechada derruba a conexão
        ate { !Sessao.ativa }
        regra.onNodeWithText("A conexão caiu.").assertExists()

        ligarPlantao()
        regra.onNodeWithText("Ligar").performClick()
        ate { sessao.sala.isNotBlank() }
        // A refusal closes the session with its own message.
        servidor.recusar(sala.nome)
        ate { !Sessao.ativa }
        regra.onNodeWithText("O paciente não quis agora.").assertExists()
    }

    @Test fun atenderPelaNotificacaoEntraNaSala() {
        configurar()
        val chamada = servidor.chamar(TOKEN)
        // Put in Estado as if a push had arrived, before launching with the answer extra.
        Estado.chamadaRecebida.value = Estado.ChamadaRecebida(chamada, "Celeste", false)
        abrir(Intent(ctx, MainActivity::class.java).putExtra(Notificacoes.EXTRA_ATENDER, chamada))
            .onActivity { assertNull(it.intent.getStringExtra(Notificacoes.EXTRA_ATENDER)) }
        ate { sessao.remoto != null }
        assertNull(Estado.chamadaRecebida.value)
        assertTrue(servidor.sala(chamada)!!.cuidadorNaSala)
        // Answering also starts the local camera.
        assertNotNull(sessao.local)
        assertFalse(Toque.tocando)
    }
}
