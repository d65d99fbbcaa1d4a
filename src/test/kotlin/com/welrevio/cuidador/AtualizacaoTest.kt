/*
 * Checks self-update through AutoAtualizacao. Tests read its shared statusAtual through status,
 * wait with ate until terminou() holds, and then assert the status, the update log and the screen
 * text shown after pressing the search button. The install receiver is driven on its own with a
 * hand-built Intent.
 */
package com.welrevio.cuidador

import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import servidor.ServidorSubstituto

class AtualizacaoTest : Apoio() {
    private val status get() = AutoAtualizacao.statusAtual

    /**
     * Only Checando and Baixando count as running, so an Erro status also ends the wait.
     */
    private fun terminou() = status !is AutoAtualizacao.Status.Checando && status !is AutoAtualizacao.Status.Baixando

    @Test fun versaoNovaBaixadaEConferidaAteAAssinatura() {
        // O pacote de recursos do próprio app: SHA-256 e pacote conferem, mas ele não é assinado.
        servidor.close()
        // The running server is replaced by one that offers this file as a newer version, and the
        // app is then pointed at that server's url.
        servidor = ServidorSubstituto(atualizacao = File("target/resources.ap_")).iniciar()
        configurar()
        Config.salvarServidor(ctx, servidor.url + "/")
        abrir()
        ate(20) { terminou() }
        assertEquals(AutoAtualizacao.Status.Erro("Falha no download da versão 1.1.0"), status)
        val log = ShadowLog.getLogsForTag("CUIDADOR_UPDATE").map { it.msg }
        assertTrue(log.contains("Assinatura do APK baixado não confere com o app instalado."))
        // The rejected download is removed from the cache folder, and listFiles() not being null
        // shows the folder itself still exists.
        assertTrue(File(ctx.cacheDir, "atualizacoes").listFiles()!!.isEmpty())

        regra.onNodeWithText("Procurar atualização").performScrollTo().performClick()
        ateVer("Erro na atualização: Falha no download da versão 1.1.0")
    }

    @Test fun semVersaoNovaMostraQueEstaEmDia() {
        configurar()
        abrir()
        ate { terminou() }
        regra.onNodeWithText("Procurar atualização").performScrollTo().performClick()
        ateVer("Você já está na versão 1.0.0.")
    }

    @Test fun resultadoDaInstalacaoPedeConfirmacao() {
        val confirmar = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // A pending user action makes the receiver start the confirmation Intent it carries, and
        // starting it from outside an activity needs FLAG_ACTIVITY_NEW_TASK.
        AutoAtualizacao.Resultado().onReceive(ctx, Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirmar))
        val aberta = shadowOf(ctx).nextStartedActivity
        assertEquals(confirmar.action, aberta.action)
        assertTrue(aberta.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
