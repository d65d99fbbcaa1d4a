/*
 * Checks a server for a newer build of this app, downloads it, validates it and installs it.
 * verificar is the single entry point and allows only one run at a time. On a background coroutine
 * it clears old cached files, asks consultar for the offered version, lets baixar fetch and
 * validate the APK, then returns to Main to call instalar or notificar. Each stage is written to
 * statusAtual and reported to the optional callback. Resultado receives the PackageInstaller
 * outcome after instalar commits a session.
 */
package com.welrevio.cuidador

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Auto-atualização do Celeste Cuidador: consulta o servidor, baixa a nova
 * versão e instala.
 *
 * Segurança: o APK baixado é validado pelo SHA-256 informado pelo servidor,
 * pelo nome do pacote e pela ASSINATURA, que tem de bater EXATAMENTE com a
 * do app instalado.
 *
 * Instalação: usa o PackageInstaller. Se a permissão "Permitir desta origem"
 * ainda não foi concedida, abre a tela dela uma vez por versão; depois disso,
 * avisamos por notificação.
 */
object AutoAtualizacao {

    /**
     * Notification channel id, used both to create the channel and to build the notification in
     * notificar.
     */
    private const val CANAL = "cuidador_atualizacao"
    /**
     * Action set on the broadcast Intent that carries the install result to Resultado.
     */
    private const val ACAO_RESULTADO = "com.welrevio.cuidador.ATUALIZACAO_RESULTADO"
    private const val TAG = "CUIDADOR_UPDATE"

    /**
     * Filled by consultar from the server JSON. codigo is compared with the installed versionCode,
     * and sha256 is lowercase hex so it can be compared directly with the output of sha256().
     * tamanhoMb is in MiB, so 5242880 bytes gives 5.0.
     */
    data class Versao(
        val codigo: Long,
        val nome: String,
        val sha256: String,
        val notas: String,
        val tamanhoMb: Double,
    )

    /** Status observável da última/atual verificação. */
    sealed class Status {
        /**
         * verificar moves through Checando, then either EmDia, or Baixando followed by Erro or
         * ProntoParaInstalar. An exception at any stage leads to Erro.
         */
        object Ocioso : Status()
        object Checando : Status()
        data class EmDia(val versao: String) : Status()
        data class Baixando(val versao: String) : Status()
        data class ProntoParaInstalar(val versao: Versao, val apk: File) : Status()
        data class Erro(val mensagem: String) : Status()
    }

    /** Última verificação feita. */
    @Volatile var statusAtual: Status = Status.Ocioso
        private set

    /** Evita duas verificações simultâneas. */
    private val verificando = AtomicBoolean(false)

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later checks can still
     * run. The IO dispatcher carries the blocking network and file work.
     */
    private val escopo = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The connect timeout is short, but the read timeout is 120 s because the same client streams
     * the whole APK in baixar.
     */
    private val cliente = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    /** versionCode em execução. */
    @Suppress("DEPRECATION")
    fun versaoInstalada(context: Context): Long {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists only from API 28. Older devices widen the int versionCode, so
        // both paths return a Long that can be compared with Versao.codigo.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
        else info.versionCode.toLong()
    }

    /** Nome de versão da instalação; "1.0.0" se for nulo. */
    fun nomeVersaoInstalada(context: Context): String {
        // Used for the EmDia status text.
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.0.0"
    }

    /**
     * Called before every file operation so the directory exists. mkdirs does nothing if it is
     * already there.
     */
    private fun pasta(context: Context) = File(context.cacheDir, "atualizacoes").apply { mkdirs() }

    /**
     * The name carries the versionCode so that limparAntigos can parse it back with its regex.
     */
    private fun apkBaixado(context: Context, v: Versao) =
        File(pasta(context), "cuidador-${v.codigo}.apk")

    /**
     * @param context   qualquer contexto (usado p/ prefs/server/pasta).
     * @param activity  usada pra abrir o diálogo de instalação; sem ela, instala pelo
     *   contexto do app se houver permissão, senão notifica.
     * @param aoMudarStatus chamado na thread de Main a cada mudança de estado. É chamado
     *   também quando uma verificação JÁ está em curso (estado atual).
     */
    fun verificar(
        context: Context,
        activity: Activity? = null,
        aoMudarStatus: ((Status) -> Unit)? = null,
    ) {
        // If another run holds the flag, the caller only gets the current status, and no second
        // download or install starts.
        if (!verificando.compareAndSet(false, true)) {
            aoMudarStatus?.invoke(statusAtual)
            return // já tem uma verificação/instalação rodando
        }
        // The coroutine keeps only the application context, so it does not depend on the
        // Activity's lifetime. The Activity is used only at install time, after a check that it is
        // not finishing.
        val app = context.applicationContext
        statusAtual = Status.Checando
        // This first callback runs synchronously on the caller's thread. All later callbacks are
        // posted to Main.
        aoMudarStatus?.invoke(statusAtual)
        escopo.launch {
            try {
                val atual = versaoInstalada(app)
                // Cleanup runs before the query, so stale or foreign APKs are gone before a cached
                // file might be reused.
                limparAntigos(app, atual)
                val novo = consultar(app)
                // A null result covers ok=false and disponivel=false. A server code of 41 against
                // installed 41 also ends in EmDia.
                if (novo == null || novo.codigo <= atual) {
                    // Sem versão mais nova — app em dia. Mostra a versão.
                    val nomeAtual = nomeVersaoInstalada(app)
                    statusAtual = Status.EmDia(nomeAtual)
                    withContext(Dispatchers.Main) { aoMudarStatus?.invoke(statusAtual) }
                    return@launch
                }
                Log.i(TAG, "Nova versão encontrada: ${novo.nome} (código ${novo.codigo}), atual: $atual")
                statusAtual = Status.Baixando(novo.nome)
                withContext(Dispatchers.Main) { aoMudarStatus?.invoke(statusAtual) }
                val apk = baixar(app, novo)
                if (apk == null) {
                    statusAtual = Status.Erro("Falha no download da versão ${novo.nome}")
                    withContext(Dispatchers.Main) { aoMudarStatus?.invoke(statusAtual) }
                    return@launch
                }
                statusAtual = Status.ProntoParaInstalar(novo, apk)
                // The install choice runs on Main. An open Activity is preferred. Without one, the
                // application context is used only if install permission is already granted;
                // otherwise a notification is shown.
                withContext(Dispatchers.Main) {
                    aoMudarStatus?.invoke(statusAtual)
                    if (activity != null && !activity.isFinishing) {
                        instalar(activity, apk, novo)
                    } else if (app.packageManager.canRequestPackageInstalls()) {
                        instalar(app, apk, novo)
                    } else {
                        notificar(app, novo) // sem permissão e sem activity: aviso
                    }
                }
            } catch (e: Exception) {
                // This catches network errors, missing JSON keys from getLong/getString, and file
                // errors. Their message becomes the Erro text.
                Log.w(TAG, "Erro na verificação de atualização: ${e.message}")
                statusAtual = Status.Erro(e.message ?: "Erro desconhecido")
                withContext(Dispatchers.Main) { aoMudarStatus?.invoke(statusAtual) }
            } finally {
                // The flag is reset in finally, so early returns and failures also allow the next
                // verificar.
                verificando.set(false)
            }
        }
    }

    private fun consultar(context: Context): Versao? {
        // Trimming the trailing slash keeps a base ending in "/" from producing "//api".
        val base = Config.servidor(context).trimEnd('/')
        val req = Request.Builder()
            .url("$base/api/atualizacao.php?app=cuidador")
            .get()
            .apply { Config.token(context).takeIf { it.isNotBlank() }?.let { header("X-Token", it) } }
            .build()
        cliente.newCall(req).execute().use { resp ->
            val json = JSONObject(resp.body?.string().orEmpty())
            // optBoolean returns false for missing keys, so an incomplete reply means no update.
            if (!json.optBoolean("ok") || !json.optBoolean("disponivel")) return null
            return Versao(
                codigo = json.getLong("versao_code"),
                nome = json.optString("versao_nome"),
                sha256 = json.getString("sha256").lowercase(),
                notas = json.optString("notas"),
                tamanhoMb = json.optLong("tamanho") / (1024 * 1024.0),
            )
        }
    }

    /** Baixa o APK, valida sha256 e assinatura contra o app instalado. */
    private fun baixar(context: Context, v: Versao): File? {
        // The validated APK ends up at destino. Downloading and checking happen in the ".parcial"
        // file, so destino only ever receives a file that passed every check.
        val destino = apkBaixado(context, v)
        // A cached file whose hash and signature both match is reused without a new download. If
        // either check fails, the code falls through and downloads again.
        if (destino.isFile && sha256(destino) == v.sha256) {
            // Já baixado e íntegro: reaproveita, mas re-valida a assinatura antes de devolver.
            if (assinaturaConfere(context, destino)) return destino
        }
        val base = Config.servidor(context).trimEnd('/')
        val partial = File(destino.path + ".parcial")
        val req = Request.Builder()
            .url("$base/api/atualizacao.php?app=cuidador&baixar=1")
            .get()
            .apply { Config.token(context).takeIf { it.isNotBlank() }?.let { header("X-Token", it) } }
            .build()
        // This is the same endpoint as consultar with baixar=1. A non-2xx response or a missing
        // body yields null, which verificar reports as a download failure.
        cliente.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                Log.w(TAG, "Falha HTTP no download: ${resp.code}")
                return null
            }
            val corpo = resp.body?.byteStream() ?: return null
            // Both streams are closed after copying, even if the copy throws.
            corpo.use { input -> partial.outputStream().use { out -> input.copyTo(out) } }
        }
        // The hash is checked first. On a mismatch the partial file is deleted, so the next run
        // starts fresh.
        if (sha256(partial) != v.sha256) {
            Log.w(TAG, "SHA-256 do APK baixado não confere. Descartando arquivo.")
            partial.delete()
            return null
        }
        // Mesmo pacote do app instalado (anti-substituição por app diferente).
        val pacoteBaixado = pacoteDoApk(context, partial)
        // pacoteDoApk returns null when the archive cannot be parsed, so an unreadable file also
        // fails this comparison.
        if (pacoteBaixado != context.packageName) {
            Log.e(TAG, "Pacote do APK baixado ($pacoteBaixado) difere do app (${context.packageName}).")
            partial.delete()
            return null
        }
        if (!assinaturaConfere(context, partial)) {
            Log.e(TAG, "Assinatura do APK baixado não confere com o app instalado.")
            partial.delete()
            return null
        }
        // The rename happens only after the hash, package and signature checks have all passed.
        partial.renameTo(destino)
        Log.i(TAG, "Versão ${v.nome} baixada com sucesso: ${destino.length() / 1_000_000}")
        return destino
    }

    private fun pacoteDoApk(context: Context, apk: File): String? = try {
        // Any parse exception is turned into null, which callers treat as a package mismatch.
        context.packageManager.getPackageArchiveInfo(apk.absolutePath, 0)?.packageName
    } catch (_: Exception) { null }

    /** Assinatura principal de um PackageInfo, independente do nível de API
     *  (API 28+ usa signingInfo; versões anteriores usam .signatures). */
    @Suppress("DEPRECATION")
    private fun assinaturaDe(info: PackageInfo?): ByteArray? {
        // On API 28+ the first of apkContentsSigners is taken. If signingInfo is null, control
        // falls through to the older signatures field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info?.signingInfo?.apkContentsSigners?.firstOrNull()?.let { return it.toByteArray() }
        info?.signatures?.firstOrNull()?.let { return it.toByteArray() }
        return null
    }

    @Suppress("DEPRECATION")
    private fun assinaturaDoApk(context: Context, apk: File): ByteArray? = try {
        // Both flags are requested so that whichever field assinaturaDe reads on this API level is
        // filled in.
        val flags = PackageManager.GET_SIGNATURES or PackageManager.GET_SIGNING_CERTIFICATES
        assinaturaDe(context.packageManager.getPackageArchiveInfo(apk.absolutePath, flags))
    } catch (_: Exception) { null }

    @Suppress("DEPRECATION")
    private fun assinaturaInstalada(context: Context): ByteArray? = try {
        val flags = PackageManager.GET_SIGNATURES or PackageManager.GET_SIGNING_CERTIFICATES
        assinaturaDe(context.packageManager.getPackageInfo(context.packageName, flags))
    } catch (_: Exception) { null }

    private fun assinaturaConfere(context: Context, apk: File): Boolean {
        val novo = assinaturaDoApk(context, apk)
        val atual = assinaturaInstalada(context)
        // If either signature cannot be read, the result is false, so the install is refused
        // rather than allowed.
        if (novo == null || atual == null) {
            Log.e(TAG, "Incapaz de extrair assinatura para validação")
            return false
        }
        // The full encoded bytes of the first signer certificate are compared.
        // MessageDigest.isEqual checks both length and content.
        val confere = MessageDigest.isEqual(novo, atual)
        if (!confere) Log.e(TAG, "Assinatura do APK divergente da instalada")
        return confere
    }

    /**
     * The file is streamed in 64 KiB blocks so a large APK is never loaded whole. read returns -1
     * at end of file, which ends the loop.
     */
    private fun sha256(arquivo: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        arquivo.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        // Each byte becomes two lowercase hex digits, for example 0x0a gives "0a", for 64
        // characters in total. That is the same form as Versao.sha256.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Remove APKs baixados de versões já instaladas (ou inválidos) pra não acumular no aparelho. */
    private fun limparAntigos(context: Context, instalada: Long) {
        // listFiles returns null if the directory cannot be listed, and then nothing is removed.
        pasta(context).listFiles()?.forEach { f ->
            // Nome padrão cuidador-<versionCode>.apk + lixo parcial.
            val cod = Regex("cuidador-(\\d+)\\.apk").find(f.name)?.groupValues?.get(1)?.toLongOrNull()
            // cod is null only for names that contain no "cuidador-<digits>.apk" substring. With
            // 42 installed, a file coded 42 is deleted, and a file coded 43 is kept only if its
            // package matches.
            when {
                cod == null -> f.delete()                  // .parcial ou lixo
                cod <= instalada -> f.delete()             // já instalada ou mais antiga
                pacoteDoApk(context, f) != context.packageName -> f.delete()
            }
        }
    }

    // ---- Instalação ------------------------------------------------------

    /** Instala via PackageInstaller; sem permissão de origem, abre a tela dela uma vez por versão. */
    fun instalar(context: Context, apk: File, v: Versao) {
        // Revalida assinatura antes de enviar pro instalador: se o arquivo no
        // cache foi trocado, barramos aqui.
        if (!assinaturaConfere(context, apk)) {
            // instalar is public and reads a cached file, so the signature is checked again here.
            // A failing file is deleted so the next baixar downloads it again.
            Log.e(TAG, "Assinatura inválida no arquivo ${apk.name}. Instalação bloqueada.")
            apk.delete()
            return
        }
        // Without permission, a per-version preference decides what happens. The first call opens
        // the settings screen; later calls for the same codigo only notify.
        if (!context.packageManager.canRequestPackageInstalls()) {
            val prefs = context.getSharedPreferences("cuidador_atualizacao", Context.MODE_PRIVATE)
            val key = "permissao_pedida_${v.codigo}"
            if (!prefs.getBoolean(key, false)) {
                // abre a tela de permissão "Permitir desta origem" uma única vez por versão
                prefs.edit().putBoolean(key, true).apply()
                // The key is stored before the screen opens, so it is requested only once even if
                // the user leaves without granting. NEW_TASK is needed because the context may be
                // the application context.
                context.startActivity(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                return
            }
            notificar(context, v) // já pediu antes; só avisa
            return
        }
        try {
            // A session is created, the APK is written into it, fsync flushes the bytes, and only
            // then is it committed.
            val installer = context.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(context.packageName)
            }
            val sessionId = installer.createSession(params)
            installer.openSession(sessionId).use { session ->
                apk.inputStream().use { input ->
                    session.openWrite("cuidador.apk", 0, apk.length()).use { out ->
                        input.copyTo(out)
                        session.fsync(out)
                    }
                }
                // Using sessionId as the request code gives each session its own PendingIntent.
                // FLAG_MUTABLE lets the installer add the status extras that Resultado reads.
                val pending = PendingIntent.getBroadcast(
                    context, sessionId, Intent(context, Resultado::class.java).setAction(ACAO_RESULTADO),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                )
                // commit returns immediately. The outcome arrives later through the broadcast.
                session.commit(pending.intentSender)
            }
            Log.i(TAG, "Instalação da versão ${v.nome} enviada ao PackageInstaller")
        } catch (e: Exception) {
            Log.w(TAG, "Falha ao instalar via PackageInstaller: ${e.message}")
            // Any failure while building the session falls back to a manual-install notification.
            notificar(context, v)
        }
    }

    /** Notificação tocável pra instalar na mão. */
    private fun notificar(context: Context, v: Versao) {
        // If the notification service is unavailable, nothing is shown.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(
            NotificationChannel(CANAL, "Atualizações do Celeste Cuidador", NotificationManager.IMPORTANCE_HIGH)
        )
        // The launch Intent carries the instalar_atualizacao extra for the launcher activity. If
        // the package has no launch Intent, nothing is posted.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.apply { putExtra("instalar_atualizacao", true) } ?: return
        val pending = PendingIntent.getActivity(
            context, 8001, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The fixed notification id means a newer notice replaces an older one, and
        // FLAG_UPDATE_CURRENT refreshes the extras in the PendingIntent.
        nm.notify(
            8001,
            NotificationCompat.Builder(context, CANAL)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("Celeste Cuidador ${v.nome} disponível")
                .setContentText(v.notas.ifBlank { "Nova versão disponível. Toque para instalar." })
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build()
        )
    }

    /** Recebe o resultado da sessão de instalação. */
    class Resultado : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // If the extra is missing, the default -999 falls into the else branch and is logged
            // as a generic code.
            val status = intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS, -999
            )
            when (status) {
                PackageInstaller.STATUS_SUCCESS ->
                    Log.i(TAG, "Celeste Cuidador atualizado com sucesso")
                // The system needs user confirmation. Its Intent is started as a new task because
                // a receiver has no Activity to launch from.
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                    if (confirm != null) {
                        context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                }
                // This status is logged as a cancellation by the user. No notification or retry
                // follows from it.
                PackageInstaller.STATUS_FAILURE_ABORTED ->
                    Log.w(TAG, "Instalação cancelada pelo usuário")
                else ->
                    Log.w(TAG, "Instalação finalizou com código $status")
            }
        }
    }
}
