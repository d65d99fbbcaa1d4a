/*
 * Checks the first run and the launch prompts of MainActivity. The setup form is filled through
 * the UI and checked against Config. Launches collect every activity the screen started and the
 * permission it asked for. A launch from an alert must wake the display over the lock screen.
 */
package com.welrevio.cuidador

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.WindowManager
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PrimeirosPassosTest : Apoio() {

    @Test fun primeiraConfiguracaoRecusaDadosInvalidosEGuardaOsValidos() {
        // Set before opening so the form can prefill the phone field, which must then read TOKEN.
        shadowOf(ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
            .setLine1Number("(11) 98765-4321")
        abrir()
        regra.onNodeWithText("Seus dados").assertExists()
        regra.onNodeWithText(TOKEN).assertExists() // lido do chip
        // An empty name is refused first.
        regra.onNodeWithText("Salvar").performClick()
        regra.onNodeWithText("Escreva seu nome.").assertExists()

        regra.onNodeWithText("Seu nome").performTextInput("Ana")
        regra.onNodeWithText("Seu telefone (DDD + número)").performTextClearance()
        // Four digits break the 10-or-11-digit rule, so nothing is saved.
        regra.onNodeWithText("Seu telefone (DDD + número)").performTextInput("1234")
        regra.onNodeWithText("Salvar").performClick()
        regra.onNodeWithText("Telefone inválido: use DDD + número (10 ou 11 dígitos).").assertExists()
        assertTrue(!Config.configurado(ctx))

        regra.onNodeWithText("Seu telefone (DDD + número)").performTextClearance()
        // Ten digits with punctuation pass, and Config keeps only the digits, 2133334444, as the
        // token.
        regra.onNodeWithText("Seu telefone (DDD + número)").performTextInput("(21) 3333-4444")
        // Each field is cleared before typing, so the new text replaces what was there.
        regra.onNodeWithText("Endereço do servidor").performTextClearance()
        regra.onNodeWithText("Endereço do servidor").performTextInput(servidor.url)
        regra.onNodeWithText("Salvar").performClick()
        regra.onNodeWithText("Plantão").assertExists()
        assertEquals("2133334444", Config.token(ctx))
        assertEquals(servidor.url, Config.servidor(ctx))
        assertEquals("Ana", Config.nome(ctx))
    }

    @Test fun aoAbrirPedeBateriaENotificacoes() {
        configurar()
        abrir().onActivity { a ->
            val pedidos = generateSequence { shadowOf(a).nextStartedActivity }.toList()
            val bateria = pedidos.single { it.action == Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS }
            assertEquals("package:com.welrevio.cuidador", bateria.dataString)
            assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(a).lastRequestedPermission.requestedPermissions.single())
            // A normal launch does not turn the screen on.
            assertTrue(!shadowOf(a).turnScreenOn)
        }
        val canais = ctx.getSystemService(NotificationManager::class.java).notificationChannels.map { it.id }
        // Exactly these three channel ids exist after launch.
        assertEquals(setOf("plantao", "alertas", "chamadas"), canais.toSet())
    }

    @Test fun jaIsentoDaBateriaAindaPedeNotificacoes() {
        configurar()
        shadowOf(ctx.getSystemService(PowerManager::class.java))
            .setIgnoringBatteryOptimizations(ctx.packageName, true)
        abrir().onActivity { a ->
            assertTrue(generateSequence { shadowOf(a).nextStartedActivity }
                .none { it.action == Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS })
            // The ?. chain makes a missing request fail as a mismatch with null instead of
            // throwing.
            assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(a).lastRequestedPermission?.requestedPermissions?.single())
        }
    }

    @Test fun abertoPorNotificacaoAcendeATela() {
        configurar()
        // The alert is placed in Estado before launch, so the alert screen named by EXTRA_TELA has
        // content.
        Estado.alerta.value = Estado.Alerta("1", "Caiu", "No quarto", null, null, true, 0)
        abrir(Intent(ctx, MainActivity::class.java).putExtra(Notificacoes.EXTRA_TELA, "alerta")).onActivity { a ->
            assertTrue(shadowOf(a).turnScreenOn)
            assertTrue(shadowOf(a).showWhenLocked)
            // The window also keeps the screen on.
            assertTrue(a.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        }
        regra.onNodeWithText("🚨 Caiu").assertExists()
    }
}
