/*
 * Builds the caregiver app's whole interface in Compose. App reads the shared state flows for the
 * video session, the incoming call and the alert, plus the local flags configurado and editando,
 * and picks exactly one screen in a fixed priority order. The screens report back through lambdas
 * that clear that shared state and its notifications, so the next recomposition falls through to a
 * lower branch. TelaDados writes Config and then tells App to re-read it. TelaInicio starts the
 * duty service, video sessions, hospital saving and update checks, and TelaVideo draws the LiveKit
 * tracks with a countdown.
 */
package com.welrevio.cuidador

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.VideoTrack
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A tela toda. Ordem: vídeo (sessão ativa) > chamada > alerta > dados > início.
 * [telaPedida] ("alerta"/"chamada", vinda da notificação) passa na frente se o estado dela existir.
 */
@Composable
fun App(telaPedida: MutableState<String?>) {
    val ctx = LocalContext.current
    val sessao by Sessao.estado.collectAsState()
    val chamada by Estado.chamadaRecebida.collectAsState()
    val alerta by Estado.alerta.collectAsState()
    // Config.configurado is read only once, when App first composes. After that, aoSalvar is the
    // only thing that refreshes it, so a Config change made elsewhere is not picked up here.
    var configurado by remember { mutableStateOf(Config.configurado(ctx)) }
    // Saveable state, so an edit already in progress survives rotation and the data screen stays
    // open.
    var editando by rememberSaveable { mutableStateOf(false) }
    // Escopo da App: não morre quando a tela troca.
    val escopo = rememberCoroutineScope()

    // Avisos curtos viram Toast (coleta na main).
    LaunchedEffect(Unit) { withContext(Dispatchers.Main) { Estado.avisos.collect(ToastCollector(ctx)) } }

    // Clears the call, its notification and telaPedida before starting the session. Once Sessao's
    // mode leaves NENHUMA, the video branch wins. A leftover "chamada" request cannot later push a
    // new call over the video, because that branch is checked before video.
    val atender: (Estado.ChamadaRecebida) -> Unit = { c ->
        Notificacoes.cancelarChamada(ctx)
        Estado.chamadaRecebida.value = null
        telaPedida.value = null
        Sessao.atender(ctx, c.sala)
    }
    // Refusing clears the same state as answering. The server request then goes to IO with the
    // application context, so the coroutine holds no reference to the Activity context.
    val recusar: (Estado.ChamadaRecebida) -> Unit = { c ->
        Notificacoes.cancelarChamada(ctx)
        Estado.chamadaRecebida.value = null
        telaPedida.value = null
        val app = ctx.applicationContext
        escopo.launch(Dispatchers.IO) { recusarChamada(app, c) }
    }
    // Dismissing clears both the alert and its notification, so the alert branch no longer matches
    // and App drops to the next screen in order.
    val dispensar = {
        Estado.alerta.value = null
        Notificacoes.cancelarAlerta(ctx)
        telaPedida.value = null
    }

    MaterialTheme {
        // safeDrawingPadding keeps every screen clear of the system bars and display cutouts.
        Surface(Modifier.fillMaxSize().safeDrawingPadding()) {
            // Copying the delegated values into local vals lets the null checks in the when
            // smart-cast them for the screen calls.
            val c = chamada
            val a = alerta
            val pedida = telaPedida.value
            // First match wins. Example: a call is pending while video is active. With pedida
            // null, the video screen shows. With pedida "chamada", the call screen covers the
            // video. If pedida is "alerta" but no alert exists, that branch is skipped and the
            // order continues normally.
            when {
                pedida == "chamada" && c != null -> TelaChamada(c, { atender(c) }, { recusar(c) })
                pedida == "alerta" && a != null -> TelaAlerta(a, dispensar)
                sessao.modo != Sessao.Modo.NENHUMA -> TelaVideo(sessao)
                c != null -> TelaChamada(c, { atender(c) }, { recusar(c) })
                a != null -> TelaAlerta(a, dispensar)
                // podeVoltar follows configurado, so on first run (not yet configured) the data
                // screen has no back button and must be saved.
                !configurado || editando -> TelaDados(
                    podeVoltar = configurado,
                    aoSalvar = {
                        configurado = Config.configurado(ctx)
                        editando = false
                    },
                    aoVoltar = { editando = false },
                )
                else -> TelaInicio(sessao, escopo) { editando = true }
            }
        }
    }
}

// ---- Meus dados -----------------------------------------------------------------------------

@Composable
private fun TelaDados(podeVoltar: Boolean, aoSalvar: () -> Unit, aoVoltar: () -> Unit) {
    val ctx = LocalContext.current
    // The fields start from the stored Config values and then hold unsaved edits, kept across
    // configuration changes by rememberSaveable.
    var nome by rememberSaveable { mutableStateOf(Config.nome(ctx)) }
    var telefone by rememberSaveable { mutableStateOf(Config.telefone(ctx)) }
    var servidor by rememberSaveable { mutableStateOf(Config.servidor(ctx)) }
    // An empty string means no error. The validation in the Salvar button sets it, and it controls
    // the red message.
    var erro by rememberSaveable { mutableStateOf("") }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Seus dados", style = MaterialTheme.typography.headlineSmall)
        Text("Preencha para receber os avisos da Celeste.")
        OutlinedTextField(
            nome, { nome = it }, Modifier.fillMaxWidth(),
            label = { Text("Seu nome") }, singleLine = true,
        )
        OutlinedTextField(
            telefone, { telefone = it }, Modifier.fillMaxWidth(),
            label = { Text("Seu telefone (DDD + número)") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        )
        OutlinedTextField(
            servidor, { servidor = it }, Modifier.fillMaxWidth(),
            label = { Text("Endereço do servidor") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
        )
        if (erro.isNotBlank()) Text(erro, color = MaterialTheme.colorScheme.error)
        Button(
            onClick = {
                erro = when {
                    nome.isBlank() -> "Escreva seu nome."
                    !Config.telefoneValido(telefone) ->
                        "Telefone inválido: use DDD + número (10 ou 11 dígitos)."
                    else -> ""
                }
                if (erro.isEmpty()) {
                    // All three values are saved only when no error was set. aoSalvar then runs,
                    // letting App recompute configurado and leave this screen.
                    Config.salvarNome(ctx, nome)
                    Config.salvarTelefone(ctx, telefone)
                    Config.salvarServidor(ctx, servidor)
                    aoSalvar()
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Salvar") }
        // Back only makes sense when a saved configuration already exists to return to.
        if (podeVoltar) {
            TextButton(aoVoltar, Modifier.fillMaxWidth()) { Text("Voltar") }
        }
    }
}

// ---- Início ---------------------------------------------------------------------------------

@Composable
private fun TelaInicio(sessao: Sessao.Estado, escopo: CoroutineScope, aoAbrirDados: () -> Unit) {
    val ctx = LocalContext.current
    // The cast gives null if the composition context is not an Activity. The update check below
    // receives it as-is.
    val activity = ctx as? Activity
    val paciente by Estado.paciente.collectAsState()
    val plantao by Estado.plantaoAtivo.collectAsState()
    val local by Estado.local.collectAsState()

    // Hospital: estados que salvarHospitalDaTela preenche.
    val hospital = remember { mutableStateOf(Config.hospital(ctx)) }
    // The text fields are only input. The hospital shown above them comes from the hospital state,
    // not from these fields.
    val endereco = rememberSaveable { mutableStateOf("") }
    val nomeHospital = rememberSaveable { mutableStateOf("") }
    val msg = remember { mutableStateOf("") }
    // True while a save is running. It disables the save button until salvarHospitalDaTela sets it
    // back.
    val salvando = remember { mutableStateOf(false) }

    // Plain remember, so the update status shown goes back to Ocioso after a configuration change.
    var atualizacao by remember { mutableStateOf<AutoAtualizacao.Status>(AutoAtualizacao.Status.Ocioso) }
    val versao = remember { AutoAtualizacao.nomeVersaoInstalada(ctx) }

    // Sem permissão, o plantão sobe igual: a Localizacao só registra no log.
    val pedirLocal = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { PlantaoService.iniciar(ctx) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Paciente
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(
                painterResource(R.drawable.celeste_avatar),
                contentDescription = "Foto da ${paciente.nome}",
                modifier = Modifier.size(72.dp).clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
            Spacer(Modifier.width(12.dp))
            Column {
                Text(paciente.nome, style = MaterialTheme.typography.titleLarge)
                situacao(paciente)?.let { Text(it) }
            }
        }
        paciente.erro?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        // Plantão
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Plantão", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            // The switch does not flip itself: checked follows Estado.plantaoAtivo, so it moves
            // only when that flow changes. Turning it on asks only for the location permissions
            // still missing. If none are missing, it starts the service directly.
            Switch(
                checked = plantao,
                onCheckedChange = { ligar ->
                    if (ligar) {
                        val faltam = listOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                        ).filter {
                            // Keeps only the permissions that are not granted, so the system
                            // dialog asks just for those.
                            ContextCompat.checkSelfPermission(ctx, it) != PackageManager.PERMISSION_GRANTED
                        }
                        if (faltam.isEmpty()) PlantaoService.iniciar(ctx)
                        else pedirLocal.launch(faltam.toTypedArray())
                    } else {
                        PlantaoService.parar(ctx)
                    }
                },
            )
        }
        Text(
            if (plantao) "De plantão: você recebe os avisos da Celeste."
            else "Fora do plantão: ative para receber os avisos.",
        )

        // Vídeo
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button({ Sessao.observar(ctx) }, Modifier.weight(1f)) { Text("Ver a Celeste") }
            Button({ Sessao.ligar(ctx) }, Modifier.weight(1f)) { Text("Ligar") }
        }
        // The status line appears only when no session is active, because TelaVideo shows the
        // status during a session. Fechar calls Sessao.limparStatus.
        if (sessao.status.isNotBlank() && sessao.modo == Sessao.Modo.NENHUMA) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(sessao.status, Modifier.weight(1f))
                TextButton({ Sessao.limparStatus() }) { Text("Fechar") }
            }
        }

        HorizontalDivider()

        // Hospital
        Text("Seu hospital", style = MaterialTheme.typography.titleMedium)
        // A local copy so the null check smart-casts for the name and address.
        val h = hospital.value
        if (h != null) {
            Text("Hospital salvo: ${h.nome}")
            if (h.endereco.isNotBlank()) Text("Endereço: ${h.endereco}")
        } else {
            Text("Nenhum hospital salvo ainda.")
        }
        // Travel time and distance from the latest reading in Estado.local. Nothing is shown until
        // at least one of them is known.
        ateHospital(local)?.let { Text(it) }
        OutlinedTextField(
            endereco.value, { endereco.value = it }, Modifier.fillMaxWidth(),
            label = { Text("Endereço do hospital") },
        )
        OutlinedTextField(
            nomeHospital.value, { nomeHospital.value = it }, Modifier.fillMaxWidth(),
            label = { Text("Nome do hospital") }, singleLine = true,
        )
        // salvando is set before the coroutine launches, so a second tap cannot start a parallel
        // save. The state objects are passed in so the coroutine can write the result message, the
        // saved hospital and the end of the saving flag.
        Button(
            onClick = {
                salvando.value = true
                escopo.launch {
                    salvarHospitalDaTela(ctx, endereco, nomeHospital, hospital, msg, salvando)
                }
            },
            enabled = !salvando.value,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Salvar hospital") }
        if (msg.value.isNotBlank()) Text(msg.value)

        HorizontalDivider()

        // Versão
        Text("Versão $versao")
        // verificar reports each stage through the callback, which replaces atualizacao.
        // textoAtualizacao turns that status into text below the button.
        OutlinedButton(
            { AutoAtualizacao.verificar(ctx, activity, aoMudarStatus = { atualizacao = it }) },
            Modifier.fillMaxWidth(),
        ) { Text("Procurar atualização") }
        textoAtualizacao(atualizacao)?.let { Text(it) }

        OutlinedButton(aoAbrirDados, Modifier.fillMaxWidth()) { Text("Meus dados") }
    }
}

/** "online", "visto há 3 min", "ainda não vinculado"; null se ainda não se sabe. */
private fun situacao(p: Estado.Paciente): String? {
    // A local copy of vistoHaS so the null check smart-casts inside the inner when.
    val s = p.vistoHaS
    // Order matters: an explicit unlinked state (false) beats online, and online beats the
    // last-seen time. Example: s = 3700 is not below 3600 but is below 86400, so the text is
    // "visto há 1 h" (3700 / 3600 = 1). s = 90000 gives 1 and the singular "dia". Both durations
    // use integer division.
    return when {
        p.vinculado == false -> "ainda não vinculado"
        p.online -> "online"
        s != null -> when {
            s < 60 -> "visto há menos de 1 min"
            s < 3600 -> "visto há ${s / 60} min"
            s < 86400 -> "visto há ${s / 3600} h"
            else -> (s / 86400).let { d -> "visto há $d ${if (d == 1) "dia" else "dias"}" }
        }
        // Linked with no seen time gives "offline". With vinculado null and no seen time, the
        // state is still unknown, so the result is null.
        p.vinculado == true -> "offline"
        else -> null
    }
}

/** "Até o hospital: 12 min, 3,4 km (estimado)"; null sem tempo nem distância. */
private fun ateHospital(l: Estado.Local?): String? {
    if (l == null) return null
    // listOfNotNull drops whichever of time or distance is missing, so one part alone is joined
    // without a stray comma.
    val partes = listOfNotNull(
        l.etaS?.let { Rotas.formatarTempo(it) },
        l.distanciaM?.let { Rotas.formatarDistancia(it) },
    )
    if (partes.isEmpty()) return null
    // The if-expression is the last operand of the concatenation, so " (estimado)" is appended
    // only when the route was estimated.
    return "Até o hospital: " + partes.joinToString(", ") + if (l.estimado) " (estimado)" else ""
}

/**
 * Ocioso gives null, so nothing is shown before the first update check.
 */
private fun textoAtualizacao(s: AutoAtualizacao.Status): String? = when (s) {
    is AutoAtualizacao.Status.Ocioso -> null
    is AutoAtualizacao.Status.Checando -> "Procurando versão nova…"
    is AutoAtualizacao.Status.EmDia -> "Você já está na versão ${s.versao}."
    is AutoAtualizacao.Status.Baixando -> "Baixando a versão ${s.versao}…"
    is AutoAtualizacao.Status.ProntoParaInstalar -> "Versão ${s.versao.nome} pronta para instalar."
    is AutoAtualizacao.Status.Erro -> "Erro na atualização: ${s.mensagem}"
}

// ---- Alerta ---------------------------------------------------------------------------------

@Composable
private fun TelaAlerta(a: Estado.Alerta, aoDispensar: () -> Unit) {
    val ctx = LocalContext.current
    val local by Estado.local.collectAsState()
    // Keyed on the alert id, so the saved hospital is re-read from Config only when a different
    // alert arrives, not on every recomposition.
    val hospital = remember(a.id) { Config.hospital(ctx) }
    val cores = MaterialTheme.colorScheme

    Surface(
        Modifier.fillMaxSize(),
        color = if (a.emergencia) cores.errorContainer else cores.surface,
    ) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                if (a.emergencia) "🚨 ${a.titulo}" else a.titulo,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                color = if (a.emergencia) cores.error else Color.Unspecified,
            )
            if (a.texto.isNotBlank()) Text(a.texto, style = MaterialTheme.typography.bodyLarge)
            // recebidoEm is treated as epoch milliseconds and formatted as hours and minutes in
            // the device's default time zone.
            Text(
                "Recebido às " + SimpleDateFormat("HH:mm", Locale("pt", "BR")).format(Date(a.recebidoEm)),
                style = MaterialTheme.typography.bodySmall,
            )

            // Local copies so the lat/lng null checks smart-cast. The route buttons to the patient
            // appear only when the alert carries both coordinates.
            val lat = a.lat
            val lng = a.lng
            if (lat != null && lng != null) {
                Text("Ir até a Celeste", style = MaterialTheme.typography.titleMedium)
                DoisBotoes(
                    "Waze", { Rotas.waze(ctx, lat, lng) },
                    "Google Maps", { Rotas.maps(ctx, lat, lng) },
                )
            }

            Text("Hospital mais perto", style = MaterialTheme.typography.titleMedium)
            // The nearest-hospital search buttons need no coordinates, so they are always shown.
            DoisBotoes(
                "Buscar no Waze", { Rotas.hospitalProximoWaze(ctx) },
                "Buscar no Google Maps", { Rotas.hospitalProximoMaps(ctx) },
            )

            // This block appears only when a hospital is saved. The time and distance come from
            // Estado.local, which the position updates compute toward this same configured
            // hospital.
            if (hospital != null) {
                Text("Seu hospital: ${hospital.nome}", style = MaterialTheme.typography.titleMedium)
                ateHospital(local)?.let { Text(it) }
                DoisBotoes(
                    "Rota no Waze", { Rotas.waze(ctx, hospital.lat, hospital.lng) },
                    "Rota no Google Maps", { Rotas.maps(ctx, hospital.lat, hospital.lng) },
                )
            }

            Spacer(Modifier.height(8.dp))
            Button(aoDispensar, Modifier.fillMaxWidth()) { Text("Dispensar") }
        }
    }
}

@Composable
private fun DoisBotoes(t1: String, a1: () -> Unit, t2: String, a2: () -> Unit) {
    // Two buttons of equal weight share the row width. The labels are centered because longer
    // texts can wrap.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(a1, Modifier.weight(1f)) { Text(t1, textAlign = TextAlign.Center) }
        OutlinedButton(a2, Modifier.weight(1f)) { Text(t2, textAlign = TextAlign.Center) }
    }
}

// ---- Chamada recebida -----------------------------------------------------------------------

@Composable
private fun TelaChamada(c: Estado.ChamadaRecebida, aoAtender: () -> Unit, aoRecusar: () -> Unit) {
    // The content is centered vertically and horizontally. The answer and refuse callbacks come
    // from App, which clears the call state.
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "${c.de} está chamando",
            style = MaterialTheme.typography.headlineSmall,
            textAlign = TextAlign.Center,
        )
        if (c.emergencia) {
            Text(
                "Chamada de EMERGÊNCIA",
                color = MaterialTheme.colorScheme.error,
                fontWeight = FontWeight.Bold,
            )
        } else {
            Text("Chamada de vídeo")
        }
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // Refuse uses the theme's error color and answer uses a fixed green, so the two
            // actions are told apart by color.
            Button(
                aoRecusar,
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
            ) { Text("Recusar") }
            Button(
                aoAtender,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2E7D32)),
            ) { Text("Atender") }
        }
    }
}

// ---- Vídeo ----------------------------------------------------------------------------------

@Composable
private fun TelaVideo(s: Sessao.Estado) {
    val ctx = LocalContext.current
    // CHAMADA is a two-way call. Any other active mode shows only the remote video, with no local
    // preview or mic and camera controls.
    val chamada = s.modo == Sessao.Modo.CHAMADA
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        val remoto = s.remoto
        // Until a remote track exists, the session status appears on black, or "Conectando…" when
        // the status is blank.
        if (remoto != null) {
            Video(remoto, Modifier.fillMaxSize())
        } else {
            Text(
                s.status.ifBlank { "Conectando…" },
                Modifier.align(Alignment.Center).padding(24.dp),
                color = Color.White,
                textAlign = TextAlign.Center,
            )
        }
        val local = s.local
        // The local camera preview is a small overlay in the top corner, drawn after the remote
        // video so it sits on top.
        if (chamada && local != null) {
            Video(local, Modifier.align(Alignment.TopEnd).padding(12.dp).size(96.dp, 128.dp))
        }
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (s.nomeRemoto.isNotBlank()) Text(s.nomeRemoto, color = Color.White)
            // The countdown appears only when both a time limit and a start time are set (both
            // positive).
            if (s.limiteS > 0 && s.iniciouEm > 0) TempoRestante(s.limiteS, s.iniciouEm)
            if (chamada) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The buttons only ask Sessao to toggle. The labels follow s.mudo and
                    // s.semCamera, which come back through the session state.
                    OutlinedButton({ Sessao.alternarMicrofone() }) {
                        Text(if (s.mudo) "Mudo" else "Microfone", color = Color.White)
                    }
                    OutlinedButton({ Sessao.alternarCamera() }) {
                        Text(if (s.semCamera) "Sem câmera" else "Câmera", color = Color.White)
                    }
                }
            }
            Button(
                { Sessao.encerrar(ctx) },
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
            ) { Text("Desligar") }
        }
    }
}

/** "Tempo restante 9:58", atualizado a cada segundo (só este texto recompõe). */
@Composable
private fun TempoRestante(limiteS: Long, iniciouEm: Long) {
    // Only this composable holds the ticking clock, so the once-per-second update recomposes just
    // the countdown text.
    var agora by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on iniciouEm, so the loop restarts when a new session start time arrives. The loop
    // ends when this composable leaves the composition.
    LaunchedEffect(iniciouEm) {
        while (true) {
            agora = System.currentTimeMillis()
            delay(1000)
        }
    }
    // Elapsed time is truncated to whole seconds and the result never goes below zero. Example:
    // limiteS = 600 and 125000 ms elapsed gives 600 - 125 = 475, shown as "7:55".
    val resta = (limiteS - (agora - iniciouEm) / 1000).coerceAtLeast(0)
    Text(
        "Tempo restante ${resta / 60}:${(resta % 60).toString().padStart(2, '0')}",
        color = Color.White,
    )
}

/** Mostra uma trilha de vídeo; a view é recriada quando a trilha muda. */
@Composable
private fun Video(track: VideoTrack, modifier: Modifier) {
    // key(track) drops the old AndroidView when the track changes. onRelease then removes the old
    // renderer and factory attaches a new one. The renderer is initialized by the room only when
    // Sessao.room is non-null, but it is added to the track either way.
    key(track) {
        AndroidView(
            factory = { TextureViewRenderer(it).also { r -> Sessao.room?.initVideoRenderer(r); track.addRenderer(r) } },
            modifier = modifier,
            onRelease = { track.removeRenderer(it) },
        )
    }
}
