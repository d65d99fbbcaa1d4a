package com.welrevio.cuidador

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * Controla o toque de chamada do app do Cuidador.
 *
 * Toca a própria campainha e vibra até [parar] ser chamado. A chamada é reiniciada
 * periodicamente enquanto estiver ativa, o que também reagenda o corte de segurança.
 *
 * Respeita o modo silencioso, mas vibra mesmo assim para o cuidador saber.
 */
object Toque {

    private val principal = Handler(Looper.getMainLooper())
    private var campainha: Ringtone? = null
    private var vibrar: Vibrator? = null

    @Volatile var tocando = false
        private set

    /** Começa a chamada: campainha + vibração em loop. */
    fun comecar(ctx: Context) {
        // Stops any previous ring first, clearing its sound, vibration and pending callbacks, so
        // repeated calls never stack two ringtones or two restart loops.
        parar()
        tocando = true
        // Corte de segurança: para a chamada depois de 30 s, salvo se for reagendado antes.
        principal.postDelayed({ parar() }, 30_000)
        // Any exception skips the rest of this block, including the 8 s restart; the 30 s cutoff
        // is already posted.
        runCatching {
            val audio = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Respeita o modo silencioso: não toca, mas vibra mesmo assim.
            if (audio.ringerMode != AudioManager.RINGER_MODE_SILENT) {
                val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                RingtoneManager.getRingtone(ctx, uri)?.let { toque ->
                    toque.audioAttributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                    toque.play()
                    campainha = toque
                }
            }
            val v = ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            if (v != null) {
                // Pattern in ms: wait 0, vibrate 900, pause 500, vibrate 900, pause 500, vibrate
                // 900. Repeat index 1 loops from the first 900, a 3700 ms cycle that runs until
                // cancel().
                v.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 900, 500, 900, 500, 900), 1)) // repete
                vibrar = v
            }
            // Reinicia a chamada a cada 8 s enquanto estiver ativa; isso também reagenda o
            // corte de segurança.
            principal.postDelayed({ comecar(ctx) }, 8_000)
        }
    }

    /** Para a chamada de vez (som e vibração). Seguro chamar quantas vezes for. */
    fun parar() {
        tocando = false
        // Cancela o corte de segurança E a renovação regular para o toque não voltar depois de parar.
        principal.removeCallbacksAndMessages(null)
        // Each stop is wrapped separately so one failure still lets the other run and both
        // references get cleared.
        runCatching { campainha?.stop() }
        campainha = null
        runCatching { vibrar?.cancel() }
        vibrar = null
    }
}
