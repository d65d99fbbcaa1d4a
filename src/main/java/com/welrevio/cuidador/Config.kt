/*
 * Keeps the caregiver's name, token, server URL and favorite hospital in one process-wide
 * SharedPreferences instance. It prefers an encrypted store and falls back to a plain private file
 * if that store cannot be opened. Every accessor goes through prefs, which builds the store lazily
 * under double-checked locking. The token is the phone number: a saved one wins, otherwise the
 * device's own line number is used. configurado requires a non-blank name and a token of 10 to 11
 * digits.
 */
package com.welrevio.cuidador

import android.content.Context
import android.content.SharedPreferences
import android.telephony.TelephonyManager
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Identidade (token + nome), URL do servidor e hospital favorito do cuidador, guardados em
 * SharedPreferences criptografadas (EncryptedSharedPreferences). O token é o telefone
 * do celular, normalizado para dígitos.
 *
 * Os prefs ficam num cache único do processo (`@Volatile` + `synchronized`), então o
 * `EncryptedSharedPreferences` é criado no máximo uma vez.
 */
object Config {
    /** Nome do arquivo do cofre. */
    private const val ARQUIVO = "cuidador_cofre"

    /** Cache dos prefs; criado uma única vez em [prefs]. */
    @Volatile
    private var cache: SharedPreferences? = null

    private fun prefs(ctx: Context): SharedPreferences {
        // This fast path takes no lock; the second check inside synchronized stops two threads
        // that both saw null from building the store twice.
        cache?.let { return it }
        synchronized(this) {
            cache?.let { return it }
            // runCatching catches any failure while building the master key or the encrypted file,
            // and that failure selects the plain fallback file, which holds separate data.
            val criado = runCatching {
                val mestra = MasterKey.Builder(ctx.applicationContext)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
                EncryptedSharedPreferences.create(
                    ctx.applicationContext, ARQUIVO, mestra,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                )
            }.getOrElse {
                // Se o cofre criptografado não abrir, usa prefs comuns para manter o app usável.
                ctx.applicationContext.getSharedPreferences("cuidador_cofre_simples", Context.MODE_PRIVATE)
            }
            // The fallback is cached too, so the encrypted store is not tried again for the rest
            // of the process's life.
            cache = criado
            return criado
        }
    }

    /** Remove tudo o que não for dígito. */
    fun soDigitos(texto: String): String = texto.filter { it.isDigit() }

    /** Válido = 10–11 dígitos (DDD+telefone). */
    fun telefoneValido(texto: String): Boolean = soDigitos(texto).length in 10..11

    /**
     * O telefone identificador: o salvo, se houver; senão o lido do próprio celular;
     * senão vazio.
     */
    fun telefone(ctx: Context): String =
        prefs(ctx).getString("telefone", null)?.takeIf { it.isNotBlank() }
            ?: telefoneDoSistema(ctx)
            ?: ""

    /** Salva o telefone só com os dígitos. */
    fun salvarTelefone(ctx: Context, telefone: String) {
        // Only digits are stored, so a saved "(11) 98765-4321" is read back as "11987654321",
        // which passes telefoneValido.
        prefs(ctx).edit().putString("telefone", soDigitos(telefone)).apply()
    }

    /** O token é o próprio telefone (ver [telefone]). */
    fun token(ctx: Context): String = telefone(ctx)

    /** Lê o número do celular via TelephonyManager. Devolve null se não houver número,
     *  se ele for inválido ou se a leitura falhar (por exemplo, sem permissão). */
    private fun telefoneDoSistema(ctx: Context): String? = try {
        // The as? cast yields null instead of throwing when the service is missing or of another
        // type.
        val gerenciador = ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // A number read as "+5511987654321" keeps 13 digits and is rejected, so only numbers
        // without the country code are used.
        gerenciador?.line1Number
            ?.let(::soDigitos)
            ?.takeIf(::telefoneValido)
    } catch (_: SecurityException) {
        null
    } catch (_: Exception) {
        null
    }

    /** URL do servidor: a salva, ou a padrão. */
    fun servidor(ctx: Context): String =
        prefs(ctx).getString("servidor", null)?.takeIf { it.isNotBlank() }
            ?: BuildConfig.SERVIDOR_PADRAO

    fun salvarServidor(ctx: Context, url: String) {
        // The URL is trimmed but not otherwise checked; a blank value makes servidor return the
        // build default.
        prefs(ctx).edit().putString("servidor", url.trim()).apply()
    }

    fun nome(ctx: Context): String = prefs(ctx).getString("nome", "") ?: ""

    fun salvarNome(ctx: Context, nome: String) {
        prefs(ctx).edit().putString("nome", nome.trim()).apply()
    }

    /**
     * The token can come from the system number, so a device with a readable line number counts as
     * configured as soon as a name is saved.
     */
    fun configurado(ctx: Context): Boolean = nome(ctx).isNotBlank() && telefoneValido(token(ctx))

    /**
     * Hospital favorito do cuidador. Ausente => null. Só conta como presente com nome
     * e lat/lng válidas.
     */
    data class Hospital(val nome: String, val endereco: String, val lat: Double, val lng: Double)

    fun hospital(ctx: Context): Hospital? {
        val p = prefs(ctx)
        // A missing name or coordinate, or one that cannot be parsed, returns null, so a partly
        // saved hospital counts as absent. Only the address may be missing, and it defaults to
        // empty.
        val nome = p.getString("hosp_nome", null) ?: return null
        val lat = p.getString("hosp_lat", null)?.toDoubleOrNull() ?: return null
        val lng = p.getString("hosp_lng", null)?.toDoubleOrNull() ?: return null
        return Hospital(nome, p.getString("hosp_end", "") ?: "", lat, lng)
    }

    fun salvarHospital(ctx: Context, h: Hospital) {
        // Coordinates are stored as text and parsed back in hospital. All four keys go through one
        // editor, so they are applied together.
        prefs(ctx).edit()
            .putString("hosp_nome", h.nome).putString("hosp_end", h.endereco)
            .putString("hosp_lat", h.lat.toString()).putString("hosp_lng", h.lng.toString())
            .apply()
    }

}
