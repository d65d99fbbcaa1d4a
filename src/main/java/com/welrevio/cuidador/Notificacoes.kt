/*
 * Creates three notification channels and builds the notifications posted on them: an ongoing
 * low-importance status notification, a loud alarm-style alert, and a ringing incoming-call
 * notification with answer and decline actions. criarCanais must run before any of these is
 * posted, and MainActivity calls it on creation. Tapping routes back to MainActivity through
 * abrirApp with the EXTRA_TELA or EXTRA_ATENDER extras that tratar reads, while declining sends a
 * broadcast to AcaoNotificacao. Each kind uses a fixed id, so a new alert or call replaces the
 * previous one instead of stacking.
 */
package com.welrevio.cuidador

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person

object Notificacoes {
    const val CANAL_PLANTAO = "plantao"
    const val CANAL_ALERTA = "alertas"
    const val CANAL_CHAMADA = "chamadas"

    /**
     * These fixed ids are also what cancelarChamada and cancelarAlerta remove.
     */
    const val ID_PLANTAO = 1
    const val ID_ALERTA = 2
    const val ID_CHAMADA = 3

    const val EXTRA_TELA = "tela"
    const val EXTRA_ATENDER = "atender"

    /**
     * Creating a channel that already exists only updates its name and description. Importance,
     * sound and vibration stay as first created, so changing them needs a new channel id.
     */
    fun criarCanais(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)

        nm.createNotificationChannel(
            NotificationChannel(
                CANAL_PLANTAO,
                "Plantão",
                NotificationManager.IMPORTANCE_LOW,
            ).apply { description = "Mostra que o app está recebendo os avisos da Celeste." },
        )

        nm.createNotificationChannel(
            NotificationChannel(
                CANAL_ALERTA,
                "Emergência do paciente",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "Quando a Celeste pede ajuda. Toca alto e acende a tela."
                enableVibration(true)
                // Alternating wait and vibrate times in milliseconds: no delay, then three 800 ms
                // buzzes separated by 300 ms pauses, 3000 ms in total.
                vibrationPattern = longArrayOf(0, 800, 300, 800, 300, 800)
                setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
            },
        )

        nm.createNotificationChannel(
            NotificationChannel(
                CANAL_CHAMADA,
                "Chamada do paciente",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "Quando a Celeste liga por vídeo."
                enableVibration(true)
                setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
            },
        )
    }

    /**
     * PendingIntents that differ only in extras count as the same one, so each caller passes its
     * own request code (10, 20, 30, 31) to keep FLAG_UPDATE_CURRENT from overwriting another's
     * extras. CLEAR_TOP with SINGLE_TOP hands the intent to a running MainActivity through
     * onNewIntent instead of starting a new instance.
     */
    private fun abrirApp(ctx: Context, codigo: Int, extra: Intent.() -> Unit = {}): PendingIntent {
        val intent = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            extra()
        }
        return PendingIntent.getActivity(
            ctx,
            codigo,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Returned rather than posted; the caller decides how to show it, and setOngoing keeps the
     * user from swiping it away.
     */
    fun plantao(ctx: Context, texto: String): Notification =
        NotificationCompat.Builder(ctx, CANAL_PLANTAO)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Celeste Cuidador")
            .setContentText(texto)
            .setOngoing(true)
            .setContentIntent(abrirApp(ctx, 10))
            .build()

    fun alerta(ctx: Context, a: Estado.Alerta) {
        // The same PendingIntent serves as the full-screen and the tap intent, and its EXTRA_TELA
        // makes tratar wake and unlock the screen.
        val tela = abrirApp(ctx, 20) { putExtra(EXTRA_TELA, "alerta") }
        val n = NotificationCompat.Builder(ctx, CANAL_ALERTA)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle(if (a.emergencia) "🚨 ${a.titulo}" else a.titulo)
            .setContentText(a.texto)
            .setStyle(NotificationCompat.BigTextStyle().bigText(a.texto))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setFullScreenIntent(tela, true)
            .setContentIntent(tela)
            .setAutoCancel(true)
            .build()
        mostrar(ctx, ID_ALERTA, n)
    }

    fun chamada(ctx: Context, c: Estado.ChamadaRecebida) {
        val tela = abrirApp(ctx, 30) { putExtra(EXTRA_TELA, "chamada") }
        // Answering opens the activity carrying the room c.sala. Declining instead broadcasts
        // action RECUSAR to AcaoNotificacao with the room under "sala", without opening the app.
        val atender = abrirApp(ctx, 31) { putExtra(EXTRA_ATENDER, c.sala) }
        val recusar = PendingIntent.getBroadcast(
            ctx,
            32,
            Intent(ctx, AcaoNotificacao::class.java)
                .setAction(AcaoNotificacao.RECUSAR)
                .putExtra("sala", c.sala),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val quem = Person.Builder().setName(c.de).setImportant(true).build()
        // Ongoing until cancelled, but setTimeoutAfter removes it automatically 60 000 ms (one
        // minute) after posting if nobody answers.
        val n = NotificationCompat.Builder(ctx, CANAL_CHAMADA)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle("${c.de} está chamando")
            .setContentText(
                if (c.emergencia) "Chamada de EMERGÊNCIA por vídeo" else "Chamada de vídeo",
            )
            .setStyle(NotificationCompat.CallStyle.forIncomingCall(quem, recusar, atender))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setFullScreenIntent(tela, true)
            .setContentIntent(tela)
            .setOngoing(true)
            .setTimeoutAfter(60_000)
            .build()
        mostrar(ctx, ID_CHAMADA, n)
    }

    fun cancelarChamada(ctx: Context) {
        // Calls Toque.parar before removing the notification; tratar relies on this when the call
        // is answered from the notification.
        Toque.parar()
        NotificationManagerCompat.from(ctx).cancel(ID_CHAMADA)
    }

    fun cancelarAlerta(ctx: Context) {
        NotificationManagerCompat.from(ctx).cancel(ID_ALERTA)
    }

    private fun mostrar(ctx: Context, id: Int, n: Notification) {
        // Any exception from notify is swallowed, so callers get no signal when a notification was
        // not shown.
        runCatching { NotificationManagerCompat.from(ctx).notify(id, n) }
    }
}
