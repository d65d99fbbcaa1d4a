package com.welrevio.cuidador

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector

/** Mostra cada mensagem recebida num Toast longo. */
class ToastCollector(private val ctx: Context) : FlowCollector<String> {
    /**
     * Toast needs a Looper thread, so collect on the main thread.
     */
    override suspend fun emit(value: String) {
        Toast.makeText(ctx, value, Toast.LENGTH_LONG).show()
    }
}
