package br.com.zenteria.h6notas.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Archive
import androidx.compose.material.icons.rounded.CloudUpload
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.EditNote
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material.icons.rounded.FolderSpecial
import androidx.compose.material.icons.rounded.Group
import androidx.compose.material.icons.rounded.HistoryEdu
import androidx.compose.material.icons.rounded.LibraryBooks
import androidx.compose.material.icons.rounded.LocalFireDepartment
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.Tag
import androidx.compose.material.icons.rounded.TaskAlt
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.zenteria.h6notas.data.Store
import br.com.zenteria.h6notas.ui.H6.blue
import br.com.zenteria.h6notas.ui.H6.coral
import br.com.zenteria.h6notas.ui.H6.gradient
import br.com.zenteria.h6notas.ui.H6.green
import br.com.zenteria.h6notas.ui.H6.orange
import br.com.zenteria.h6notas.ui.H6.violet
import br.com.zenteria.h6notas.ui.H6.warm
import kotlin.math.min

/**
 * FlowRow needs the ExperimentalLayoutApi opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ProfileScreen() {
    val P = p
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val user = Store.user
    val s = Store.stats()
    val name = user?.name ?: "Você"
    // The launcher is registered during composition and launched later from the avatar tap. The
    // picker delivers a null uri when nothing is chosen.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri -> onPhotoPicked(scope, ctx, uri) }

    // [título, ícone, conquistada?]
    val achievements = listOf(
        Triple("Primeira nota", Icons.Rounded.EditNote, s.notes >= 1),
        Triple("10 notas", Icons.Rounded.LibraryBooks, s.notes >= 10),
        Triple("Organizador(a)", Icons.Rounded.FolderSpecial, s.folders >= 5),
        Triple("Mestre das #tags", Icons.Rounded.Tag, s.tags >= 8),
        Triple("7 dias seguidos", Icons.Rounded.LocalFireDepartment, s.streak >= 7),
        Triple("Em equipe", Icons.Rounded.Group, s.shared >= 1),
        Triple("Tarefas em dia", Icons.Rounded.TaskAlt, s.checksDone >= 25),
        Triple("Escritor(a)", Icons.Rounded.HistoryEdu, s.words >= 5000),
        Triple("100 notas", Icons.Rounded.EmojiEvents, s.notes >= 100)
    )

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp).padding(bottom = 120.dp)
    ) {
        // ícones de topo
        Row(
            Modifier.fillMaxWidth().padding(top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)
        ) {
            CircleIcon(Icons.Rounded.Share) { shareApp(ctx) }
            // The dot appears only when there is at least one unread notification.
            CircleIcon(Icons.Rounded.Notifications, showDot = Store.unread > 0) { Nav.push(Screen.Notifications) }
            CircleIcon(Icons.Rounded.Settings) { Nav.push(Screen.Settings) }
        }

        // avatar + identidade
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            // The tap target wraps both the avatar and the badge, so tapping either opens the
            // image-only picker.
            Box(
                Modifier.bouncy { launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                contentAlignment = Alignment.TopStart
            ) {
                // 112dp minus 5dp padding on each side leaves 102dp, which is exactly the Avatar
                // size passed inside. Change these numbers together.
                Box(
                    Modifier.size(112.dp).border(3.dp, gradient, CircleShape).padding(5.dp),
                    contentAlignment = Alignment.TopStart
                ) { Avatar(name, user?.avatar, 102.dp) }
                // The camera badge sits at the bottom-right corner over the avatar. Its border in
                // the screen background colour cuts a gap between the badge and the gradient ring.
                Box(
                    Modifier.align(Alignment.BottomEnd).size(34.dp).clip(CircleShape).background(orange)
                        .border(3.dp, P.bg, CircleShape),
                    contentAlignment = Alignment.Center
                ) { Icon(Icons.Rounded.PhotoCamera, null, Modifier.size(16.dp), Color.White) }
            }
            Text(name, Modifier.padding(top = 12.dp), color = P.text, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)

            // The fallback order is: a saved username shown with "@", then a prompt to pick one
            // when logged in, then a local-only notice when signed out.
            val handle = user?.username?.let { "@$it" }
                ?: if (Store.isLoggedIn()) "Escolher meu @" else "Usando só neste aparelho"
            Text(
                handle, Modifier.bouncy {
                    // Uses the same login check as the label, so the tap opens the username sheet
                    // only for logged-in users and opens sign-in otherwise.
                    if (Store.isLoggedIn()) Nav.sheet = Sheet.Username else Nav.showAuth = true
                }, color = violet, fontWeight = FontWeight.Bold
            )

            Row(
                Modifier.padding(top = 12.dp).clip(RoundedCornerShape(20.dp)).background(warm)
                    .padding(horizontal = 14.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Rounded.WorkspacePremium, null, Modifier.size(18.dp), Color.White)
                Spacer(Modifier.width(6.dp))
                Text("Nível ${s.level} · ${s.levelName}", color = Color.White, fontWeight = FontWeight.ExtraBold)
            }
        }

        // The sign-up button appears only while signed out.
        if (!Store.isLoggedIn()) {
            Spacer(Modifier.height(16.dp))
            GradientButton("Criar conta e sincronizar", icon = Icons.Rounded.CloudUpload, onClick = { Nav.showAuth = true })
        }

        // progresso + anéis
        Column(card(Modifier.padding(top = 20.dp).fillMaxWidth(), 26.dp, P).padding(18.dp)) {
            Text("Sua jornada", color = P.text, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
            // A null nextName means the top level is reached. Otherwise the line shows the points
            // still needed for the next level.
            Text(
                s.levelDesc + (s.nextName?.let { " · faltam ${s.toNext} pts para $it" } ?: " · nível máximo!"),
                color = P.text2, fontSize = 13.sp
            )
            Box(
                Modifier.padding(top = 12.dp).fillMaxWidth().height(10.dp).clip(CircleShape).background(P.surface3),
                contentAlignment = Alignment.TopStart
            ) {
                // The fill width is clamped between 0.02 and 1. At zero progress a 2% sliver still
                // shows, and values above 1 cannot overflow the track. For example, 0 gives 0.02,
                // 0.5 gives 0.5 and 1.3 gives 1.
                Box(
                    Modifier.fillMaxWidth(s.progress.coerceIn(0.02f, 1f)).fillMaxHeight()
                        .clip(CircleShape).background(gradient)
                )
            }
            Row(Modifier.padding(top = 16.dp).fillMaxWidth()) {
                // The ring fills at 100 notes and min caps it there. For example, 37 notes give
                // 0.37 and 150 notes give 1.
                Ring(min(1f, s.notes / 100f), violet, "Notas", "${s.notes}", Modifier.weight(1f))
                // Scales the percentage to a 0..1 fraction, so 45 becomes 0.45, while the label
                // keeps the raw "45%".
                Ring(s.orgPct / 100f, orange, "Organização", "${s.orgPct}%", Modifier.weight(1f))
                // The ring fills at a 30-day streak and min caps it there. For example, 15 days
                // give 0.5.
                Ring(min(1f, s.streak / 30f), blue, "Sequência", "${s.streak}d", Modifier.weight(1f))
            }
        }

        // números
        Row(
            Modifier.padding(top = 14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            listOf(
                Triple("${s.folders}", "pastas", blue),
                Triple("${s.tags}", "#tags", violet),
                Triple("${s.words}", "palavras", orange),
                Triple("${s.points}", "pontos", green)
            ).forEach { (v, t, c) ->
                Column(
                    card(Modifier.weight(1f), 18.dp, P).padding(vertical = 12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // One line only, so large counts stay on a single line inside the narrow
                    // equal-width cards.
                    Text(v, color = c, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
                    Text(t, color = P.muted, fontSize = 11.sp)
                }
            }
        }

        SectionHeader("Atividade (12 semanas)")
        Heatmap(s.days)

        // Counts the earned entries against the total, giving a header such as "3/9".
        SectionHeader("Conquistas · ${achievements.count { it.third }}/${achievements.size}")
        // With maxItemsInEachRow = 3 and weight(1f) on each item, the nine achievements lay out as
        // three rows of three equal-width tiles.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            maxItemsInEachRow = 3
        ) {
            achievements.forEach { (title, icon, done) ->
                Column(
                    Modifier.weight(1f).clip(RoundedCornerShape(20.dp))
                        .background(if (done) warm else P.surface)
                        .border(1.dp, if (done) orange else P.line, RoundedCornerShape(20.dp))
                        .padding(vertical = 14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(icon, null, Modifier.size(22.dp), if (done) Color.White else P.muted)
                    Text(
                        title, color = if (done) Color.White else P.text2,
                        fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp),
                        maxLines = 2
                    )
                }
            }
        }

        SectionHeader("Atalhos")
        Column(card(Modifier, 22.dp, P)) {
            // The counts are queried again on every recomposition.
            SetRow(Icons.Rounded.Archive, "Arquivadas", blue, trailingText = "${Store.query("archived").size}") {
                Nav.push(Screen.List("archived"))
            }
            SetRow(
                Icons.Rounded.Delete, "Lixeira", coral,
                sub = "Excluídas há menos de 30 dias",
                trailingText = "${Store.query("trash").size}"
            ) { Nav.push(Screen.List("trash")) }
            SetRow(Icons.Rounded.Tag, "Tags e categorias", violet) { Nav.push(Screen.Tags) }
            SetRow(Icons.Rounded.Share, "Indicar o H6NOTAS", orange) { shareApp(ctx) }
        }
    }
}
