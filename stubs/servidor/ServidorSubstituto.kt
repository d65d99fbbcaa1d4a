// Substituto do servidor do projeto (que também faz o papel do aparelho da
// paciente, a "Celeste"), para os testes e as execuções aqui. Roda no mesmo
// processo, em 127.0.0.1, com o HttpServer do JDK.
package servidor

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.json.JSONArray
import org.json.JSONObject

class ServidorSubstituto(
    private val atualizacao: File? = null,
    private val versaoCode: Long = 2,
    private val versaoNome: String = "1.1.0",
    private val notas: String = "",
    @Volatile var limiteS: Long = 600,
    @Volatile var esperaMaxMs: Long = 25_000,
) : Closeable {

    class Cuidador(val token: String) {
        @Volatile var nome = ""
        @Volatile var vinculado = false
        val nomeIdoso = "Celeste"
        @Volatile var online = false
        @Volatile var vistoEm: Long? = null
        @Volatile var hospital: JSONObject? = null
        val localizacoes: MutableList<JSONObject> = CopyOnWriteArrayList()
        @Volatile var tokenPush: String? = null
        internal val eventos = ArrayDeque<JSONObject>()
    }

    class Sala(val nome: String, val token: String, val modo: String) {
        @Volatile var aberta = true
        @Volatile var fim: String? = null
        @Volatile var idosoNaSala = false
        @Volatile var idosoComVideo = false
        @Volatile var cuidadorNaSala = false
        val tokenVideo: String = UUID.randomUUID().toString()
    }

    /** Recusa que vira {ok:false, erro} com o código HTTP dado. */
    private class Recusa(val codigo: Int, erro: String, val vinculado: Boolean? = null) : Exception(erro)

    private val trava = ReentrantLock()
    private val mudou = trava.newCondition()
    private val cuidadores = HashMap<String, Cuidador>()
    private val todasSalas = LinkedHashMap<String, Sala>()
    private var fechado = false
    private var http: HttpServer? = null
    private var executor: ExecutorService? = null
    private var porta = 0

    val url: String get() = "http://127.0.0.1:$porta"

    fun iniciar(): ServidorSubstituto {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val ex = Executors.newCachedThreadPool { r -> Thread(r, "servidor-substituto").apply { isDaemon = true } }
        s.executor = ex
        rota(s, "/api/cuidador.php", ::apiCuidador)
        rota(s, "/api/atualizacao.php", ::apiAtualizacao)
        rota(s, "/video/", ::apiVideo)
        s.start()
        http = s
        executor = ex
        porta = s.address.port
        return this
    }

    override fun close() {
        trava.withLock { fechado = true; mudou.signalAll() }
        http?.stop(0)
        executor?.shutdownNow()
    }

    fun cuidador(token: String): Cuidador? = trava.withLock { cuidadores[token] }
    fun sala(nome: String): Sala? = trava.withLock { todasSalas[nome] }
    fun salas(token: String): List<Sala> = trava.withLock { todasSalas.values.filter { it.token == token } }

    // ---- o aparelho da paciente ----

    fun vincular(token: String) = trava.withLock {
        doToken(token).vinculado = true
    }

    fun ficarOnline(token: String, online: Boolean) = trava.withLock {
        val c = doToken(token)
        c.online = online
        c.vistoEm = System.currentTimeMillis()
    }

    fun definirHospital(token: String, nome: String, endereco: String, lat: Double, lng: Double) = trava.withLock {
        doToken(token).hospital = hospital(nome, endereco, lat, lng)
    }

    fun alertar(
        token: String, titulo: String, texto: String,
        lat: Double? = null, lng: Double? = null, emergencia: Boolean = true,
    ): String = trava.withLock {
        val id = UUID.randomUUID().toString()
        val ev = evento("alerta").put("id", id).put("titulo", titulo).put("texto", texto)
            .put("emergencia", emergencia)
        if (lat != null && lng != null) ev.put("latitude", lat).put("longitude", lng)
        avisar(doToken(token), ev)
        id
    }

    fun chamar(token: String, emergencia: Boolean = false): String = trava.withLock {
        val c = doToken(token)
        val s = novaSala(c, "chamada")
        s.idosoNaSala = true
        s.idosoComVideo = true
        avisar(c, evento("chamada_recebida", s.nome).put("de", c.nomeIdoso).put("emergencia", emergencia))
        s.nome
    }

    fun aceitar(sala: String) = trava.withLock {
        val s = salaDaPaciente(sala)
        s.idosoNaSala = true
        s.idosoComVideo = true
        avisar(doToken(s.token), evento("aceito", sala))
    }

    fun recusar(sala: String) = trava.withLock {
        val s = salaDaPaciente(sala)
        fechar(s, "recusada pela Celeste")
        avisar(doToken(s.token), evento("recusado", sala))
    }

    fun entrar(sala: String, comVideo: Boolean = true) = trava.withLock {
        val s = salaDaPaciente(sala)
        s.idosoNaSala = true
        s.idosoComVideo = comVideo
    }

    fun encerrar(sala: String) = trava.withLock {
        val s = salaDaPaciente(sala)
        fechar(s, "encerrada pela Celeste")
        avisar(doToken(s.token), evento("encerrar", sala))
    }

    // ---- estado (sempre com a trava) ----

    private fun doToken(token: String) = cuidadores.getOrPut(token) { Cuidador(token) }

    private fun salaDaPaciente(nome: String) =
        todasSalas[nome] ?: throw IllegalArgumentException("Sala não existe: $nome")

    private fun novaSala(c: Cuidador, modo: String): Sala {
        val s = Sala("sala-" + UUID.randomUUID().toString().take(8), c.token, modo)
        todasSalas[s.nome] = s
        return s
    }

    /** Fecha a sala e tira todo mundo dela; não muda o motivo de uma já fechada. */
    private fun fechar(s: Sala, motivo: String) {
        if (s.aberta) {
            s.aberta = false
            s.fim = motivo
        }
        s.idosoNaSala = false
        s.idosoComVideo = false
        s.cuidadorNaSala = false
    }

    private fun evento(tipo: String, sala: String? = null) =
        JSONObject().put("tipo", tipo).apply { if (sala != null) put("sala", sala) }

    private fun avisar(c: Cuidador, ev: JSONObject) {
        c.eventos.addLast(ev)
        mudou.signalAll()
    }

    private fun hospital(nome: String, endereco: String, lat: Double, lng: Double) =
        JSONObject().put("nome", nome).put("endereco", endereco).put("lat", lat).put("lng", lng)

    // ---- HTTP ----

    private fun rota(s: HttpServer, caminho: String, f: (HttpExchange) -> JSONObject?) {
        s.createContext(caminho) { t ->
            try {
                val (codigo, j) = try {
                    200 to f(t)
                } catch (r: Recusa) {
                    r.codigo to falha(r.message).apply { r.vinculado?.let { put("vinculado", it) } }
                } catch (e: Exception) {
                    500 to falha("Erro no servidor: ${e.message}")
                }
                if (j != null) enviar(t, codigo, "application/json; charset=utf-8", j.toString().toByteArray())
            } finally {
                t.close()
            }
        }
    }

    private fun falha(erro: String?) = JSONObject().put("ok", false).put("erro", erro)

    private fun ok() = JSONObject().put("ok", true)

    private fun enviar(t: HttpExchange, codigo: Int, tipo: String, b: ByteArray) {
        t.responseHeaders.set("Content-Type", tipo)
        t.sendResponseHeaders(codigo, if (b.isEmpty()) -1 else b.size.toLong())
        if (b.isNotEmpty()) t.responseBody.use { it.write(b) }
    }

    private fun lerJson(t: HttpExchange): JSONObject = try {
        JSONObject(t.requestBody.readBytes().toString(Charsets.UTF_8))
    } catch (e: Exception) {
        throw Recusa(400, "O corpo da requisição não é JSON.")
    }

    private val acoes = setOf(
        "estado", "esperar", "observar", "ligar", "atender", "encerrar",
        "recusar", "hospital", "localizacao", "token_push",
    )

    private fun apiCuidador(t: HttpExchange): JSONObject {
        val token = t.requestHeaders.getFirst("X-Token")?.trim().orEmpty()
        if (token.isEmpty()) throw Recusa(401, "Falta o token do cuidador.")
        val corpo = lerJson(t)
        val acao = corpo.optString("acao")
        if (acao !in acoes) throw Recusa(400, "Ação desconhecida: $acao")
        trava.withLock {
            if (acao == "estado") {
                val c = doToken(token)
                c.nome = corpo.optString("nome", c.nome)
                val visto = c.vistoEm?.let { (System.currentTimeMillis() - it) / 1000 }
                val idoso = JSONObject().put("nome", c.nomeIdoso).put("online", c.online)
                    .put("visto_ha_s", visto ?: JSONObject.NULL)
                return ok().put("vinculado", c.vinculado).put("idoso", idoso)
                    .put("hospital", c.hospital ?: JSONObject.NULL)
            }
            val c = cuidadores[token]?.takeIf { it.vinculado }
                ?: throw Recusa(403, "Este telefone ainda não foi vinculado pela Celeste.", false)
            val nomeSala = corpo.optString("sala")
            return when (acao) {
                "esperar" -> esperar(c)
                "observar" -> respostaSala(novaSala(c, "observar").apply {
                    idosoNaSala = true // a câmera da Celeste abre sozinha
                    idosoComVideo = true
                })
                "ligar" -> respostaSala(
                    todasSalas[nomeSala]?.takeIf { it.aberta && it.token == c.token }
                        ?: novaSala(c, "chamada")
                )
                "atender" -> respostaSala(salaDoCuidador(c, nomeSala, precisaAberta = true))
                "encerrar" -> ok().also { fechar(salaDoCuidador(c, nomeSala), "encerrada pelo cuidador") }
                "recusar" -> ok().also { fechar(salaDoCuidador(c, nomeSala), "recusada pelo cuidador") }
                "hospital" -> {
                    val (lat, lng) = coordenadas(corpo)
                    c.hospital = hospital(corpo.optString("nome"), corpo.optString("endereco"), lat, lng)
                    ok()
                }
                "localizacao" -> {
                    coordenadas(corpo)
                    corpo.remove("acao")
                    c.localizacoes.add(corpo)
                    ok()
                }
                else -> { // token_push
                    val tp = corpo.optString("token_push").trim()
                    if (tp.isEmpty()) throw Recusa(400, "Falta o token_push.")
                    c.tokenPush = tp
                    ok()
                }
            }
        }
    }

    /** Segura até haver eventos (ou esperaMaxMs) e entrega cada um uma vez só. */
    private fun esperar(c: Cuidador): JSONObject {
        var resta = TimeUnit.MILLISECONDS.toNanos(esperaMaxMs)
        while (c.eventos.isEmpty() && !fechado && resta > 0) resta = mudou.awaitNanos(resta)
        val lista = JSONArray()
        while (c.eventos.isNotEmpty()) lista.put(c.eventos.removeFirst())
        return ok().put("eventos", lista)
    }

    private fun salaDoCuidador(c: Cuidador, nome: String, precisaAberta: Boolean = false): Sala =
        todasSalas[nome]?.takeIf { it.token == c.token && (it.aberta || !precisaAberta) }
            ?: throw Recusa(404, "Essa chamada não existe mais.")

    private fun coordenadas(corpo: JSONObject): Pair<Double, Double> {
        val lat = corpo.opt("lat") as? Number
        val lng = corpo.opt("lng") as? Number
        if (lat == null || lng == null) throw Recusa(400, "Faltam lat e lng numéricos.")
        return lat.toDouble() to lng.toDouble()
    }

    private fun respostaSala(s: Sala) = ok().put("url", "$url/video").put("token", s.tokenVideo)
        .put("sala", s.nome).put("limite_s", limiteS)

    private fun apiVideo(t: HttpExchange): JSONObject {
        val token = lerJson(t).optString("token")
        trava.withLock {
            val s = todasSalas.values.firstOrNull { it.tokenVideo == token }
                ?: throw Recusa(404, "Sala não existe.")
            when (t.requestURI.path) {
                "/video/entrar" -> if (s.aberta) s.cuidadorNaSala = true
                "/video/sair" -> s.cuidadorNaSala = false
                "/video/estado" -> Unit
                else -> throw Recusa(404, "Caminho desconhecido.")
            }
            val participantes = JSONArray()
            if (s.aberta && s.idosoNaSala) {
                val nome = cuidadores[s.token]?.nomeIdoso ?: "Celeste"
                participantes.put(
                    JSONObject().put("identidade", "idoso").put("nome", nome).put("video", s.idosoComVideo)
                )
            }
            return ok().put("aberta", s.aberta).put("participantes", participantes)
        }
    }

    private fun apiAtualizacao(t: HttpExchange): JSONObject? {
        val q = t.requestURI.rawQuery.orEmpty().split('&')
            .associate { it.substringBefore('=') to it.substringAfter('=', "") }
        if (q["app"] != "cuidador") throw Recusa(400, "App desconhecido: ${q["app"].orEmpty()}")
        val apk = atualizacao?.takeIf { it.isFile }
        if (q["baixar"] == "1") {
            if (apk == null) throw Recusa(404, "Nenhuma atualização disponível.")
            enviar(t, 200, "application/vnd.android.package-archive", apk.readBytes())
            return null
        }
        if (apk == null) return ok().put("disponivel", false)
        val sha = MessageDigest.getInstance("SHA-256").digest(apk.readBytes())
            .joinToString("") { "%02x".format(it) }
        return ok().put("disponivel", true).put("versao_code", versaoCode).put("versao_nome", versaoNome)
            .put("sha256", sha).put("notas", notas).put("tamanho", apk.length())
    }
}
