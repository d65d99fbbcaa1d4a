/*
 * Startup screen of the app: on creation it creates the notification channels, registers for push
 * messages, asks to be exempt from battery optimization and for notification permission, and
 * checks for an update. It then handles the intent that opened it before showing the Compose UI.
 * Intents from notifications arrive through onCreate or onNewIntent and all go through tratar.
 * tratar wakes the screen, answers a call when the answer extra is present, and writes the
 * requested screen into telaPedida, which the App composable observes.
 */
package com.welrevio.cuidador

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf

class MainActivity : ComponentActivity() {
    /**
     * Null means no screen was requested; tratar overwrites it on every intent, so an intent
     * without EXTRA_TELA clears an earlier request.
     */
    private val telaPedida = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        Notificacoes.criarCanais(this)
        FirebaseCuidador.inicializar(this)
        FirebaseCuidador.registrarToken(this)

        // Pede para ficar FORA da otimização de bateria.
        exigirFuncionarEmSegundoPlano()

        // Procura versão nova do app.
        AutoAtualizacao.verificar(this, this)

        // Se a activity foi aberta por uma notificação de chamada/alerta, leva direto pra tela.
        tratar(intent)

        // App gets the state holder itself rather than its current value, so later writes from
        // onNewIntent still recompose the UI.
        setContent { App(telaPedida) }
    }

    private fun exigirFuncionarEmSegundoPlano() {
        val pm = getSystemService(PowerManager::class.java)
        val isento = pm != null && pm.isIgnoringBatteryOptimizations(packageName)
        // Any exception from startActivity, such as no activity handling this settings action, is
        // swallowed so startup continues.
        if (!isento) runCatching {
            startActivity(
                Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:$packageName"),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33; older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            runCatching { requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 7) }
        }
    }

    override fun onResume() {
        super.onResume()
        // Se o cuidador tocou na notificação, já desligou o toque lá. Só garante aqui.
        if (Estado.chamadaRecebida.value == null) Toque.parar()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes a later recreation run tratar on the newest
        // notification intent rather than the original launch intent.
        setIntent(intent)
        tratar(intent)
    }

    private fun tratar(i: Intent?) {
        val tela = i?.getStringExtra(Notificacoes.EXTRA_TELA)
        val atender = i?.getStringExtra(Notificacoes.EXTRA_ATENDER)
        // Veio de uma notificação: precisa abrir COM A TELA LIGADA.
        if (tela != null || atender != null) acenderTela()
        if (atender != null) {
            Notificacoes.cancelarChamada(this)
            Estado.chamadaRecebida.value = null
            Sessao.atender(this, atender)
            // Removing the extra keeps a recreated activity, which calls tratar on the same intent
            // again, from answering the call a second time.
            i?.removeExtra(Notificacoes.EXTRA_ATENDER)
        }
        telaPedida.value = tela
    }

    private fun acenderTela() {
        // setShowWhenLocked and setTurnScreenOn exist from API 27; earlier versions get the same
        // effect through window flags.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
        // Keep-screen-on is added on every version and is never cleared here, so it lasts as long
        // as this window.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
