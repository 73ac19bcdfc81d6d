/*
 * Root Compose UI. It draws the Aurora background, then shows either the auth flow when there is
 * no session or the navigation content. That content is the screen on top of Nav.stack, or the
 * current tab's root when the stack is empty, with a tab bar that is hidden on note screens. Above
 * these it stacks a self-dismissing toast, the current sheet, an auth dialog, a broadcast popup
 * and the app lock, in that order. Box children drawn later overlap earlier ones, so the lock
 * covers everything. All of this state is read from Store and Nav, and requestBiometric is handed
 * to the sheet host and the lock screen, which call it with a prompt text and a callback taking
 * success.
 */
package br.com.zenteria.h6notas.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.spring
import androidx.compose.animation.togetherWith
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Fingerprint
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.Group
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties

import br.com.zenteria.h6notas.data.Store

import kotlinx.coroutines.delay

/**
 * requestBiometric takes a prompt string and a callback that receives true on success; this
 * composable never calls it itself, only passes it on.
 */
@Composable
fun H6App(requestBiometric: (String, (Boolean) -> Unit) -> Unit) {
    val pal = P
    Box(Modifier.fillMaxSize()) {
        Aurora()   // fundo glass sempre presente
        // Without a session only the inline auth screen is composed, so neither the navigation
        // content nor the tab bar exists yet.
        if (!Store.hasSession) {
            AuthFlowScreen(asDialog = false)
        } else {
            // screen is null when nothing is pushed, which means a tab root is shown.
            val stack = Nav.stack
            val screen = stack.lastOrNull()
            // Back is intercepted only while something is pushed or the tab is not HOME; on HOME
            // with an empty stack the handler is disabled and the system back proceeds.
            BackHandler(enabled = stack.isNotEmpty() || Nav.tab != Tab.HOME) {
                Nav.pop()
            }
            // The target is the pair (screen, tab), so both push/pop and tab switches animate;
            // entering content starts one sixth of its width to the side, for example 60 px on a
            // 360 px wide screen.
            AnimatedContent(
                targetState = screen to Nav.tab,
                transitionSpec = {
                    (fadeIn(spring(stiffness = 600f)) +
                            slideInHorizontally(spring(stiffness = 500f)) { it / 6 }) togetherWith
                            fadeOut(spring(stiffness = 900f))
                },
                label = "nav"
            ) { (current, tab) ->
                Box(Modifier.fillMaxSize()) {
                    // current and tab come from the animated state, so outgoing content keeps
                    // drawing its old screen while it fades out.
                    when (current) {
                        // With no pushed screen the selected tab picks the root screen.
                        null -> when (tab) {
                            Tab.HOME -> HomeScreen()
                            Tab.FOLDERS -> FoldersScreen()
                            Tab.SHARED -> SharedScreen()
                            Tab.PROFILE -> ProfileScreen()
                        }
                        is Screen.List -> ListScreen(current.scope)
                        is Screen.Note -> NoteScreen(current.id)
                        Screen.Notifications -> NotificationsScreen()
                        Screen.Tags -> TagsScreen()
                        Screen.Settings -> SettingsScreen()
                    }
                }
            }
            // Tab bar. Some em telas de editor.
            AnimatedVisibility(
                visible = screen !is Screen.Note,
                modifier = Modifier.align(Alignment.BottomCenter),
                enter = slideInVertically { it } + fadeIn(),
                exit = slideOutVertically { it } + fadeOut()
            ) { TabBar() }
        }

        // Toast: fundo glass, mini-logo, texto negrito e a ação opcional à direita.
        val t = Store.toast
        // -it slides the toast in from a full toast height above its place and back out the same
        // way.
        AnimatedVisibility(
            visible = t != null,
            modifier = Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(12.dp),
            enter = slideInVertically { -it } + fadeIn(),
            exit = slideOutVertically { -it } + fadeOut()
        ) {
            // AnimatedVisibility keeps composing this block during the exit animation, when t is
            // already null, so the check is still needed here.
            if (t != null) {
                Row(
                    Modifier.fillMaxWidth().glass(20.dp, pal).padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        Modifier.size(30.dp).clip(RoundedCornerShape(10.dp)).background(H6.gradient),
                        Alignment.Center
                    ) { Icon(Icons.Rounded.AutoAwesome, null, Modifier.size(16.dp), Color.White) }
                    Spacer(Modifier.width(10.dp))
                    Text(t.text, Modifier.weight(1f), color = pal.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    // The action label appears only when action is set; tapping it runs onAction,
                    // if any, and clears the toast at once.
                    t.action?.let { label ->
                        Text(
                            label,
                            Modifier.padding(start = 8.dp).bouncy { t.onAction?.invoke(); Store.toast = null },
                            color = H6.violet,
                            fontWeight = FontWeight.ExtraBold
                        )
                    }
                }
            }
        }
        // Keyed on the toast id, so a new toast cancels the previous timer and starts its own:
        // 2600 ms without an action, 5000 ms with one.
        LaunchedEffect(t?.id) {
            if (t == null) return@LaunchedEffect
            delay(if (t.action == null) 2600L else 5000L)
            // The toast is cleared only if the same toast is still showing, so one that was
            // replaced or dismissed in the meantime is left alone.
            if (Store.toast?.id == t.id) Store.toast = null
        }

        // Camada de sheets (sempre no topo)
        Nav.sheet?.let { SheetHost(it, requestBiometric) }

        // Diálogo de autenticação.
        if (Nav.showAuth) {
            // Dismissing the dialog only clears Nav.showAuth; AuthFlowScreen is used here with its
            // default asDialog value.
            Dialog({ Nav.showAuth = false }) {
                AuthFlowScreen()
            }
        }

        // The broadcast popup needs a session and is kept out while the app is locked.
        if (Store.hasSession && !Store.appLocked) BroadcastPopup()

        // Bloqueio do app.
        if (Store.appLocked) AppLock(requestBiometric)
    }
}

// Diálogo em tela cheia com o fundo Aurora por trás do conteúdo.
@Composable
private fun Dialog(onDismiss: () -> Unit, content: @Composable () -> Unit) {
    // usePlatformDefaultWidth = false lets the dialog fill the screen, and Aurora is drawn before
    // content so it sits behind it.
    androidx.compose.ui.window.Dialog(onDismiss, DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize()) {
            Aurora()
            content()
        }
    }
}

/**
 * Four tab items and the centre button each take weight 1f, so the bar splits into five equal
 * slots.
 */
@Composable
fun TabBar() {
    val p = P
    Row(
        Modifier
            .navigationBarsPadding()
            .padding(horizontal = 18.dp, vertical = 8.dp)
            .fillMaxWidth()
            .height(68.dp)
            .glass(34.dp, p)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        TabItem(Tab.HOME, Icons.Rounded.Home)
        TabItem(Tab.FOLDERS, Icons.Rounded.Folder)
        // botão central com gradiente
        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
            // A tap starts a new note through Nav.newNote; a long press opens the Fab sheet
            // instead.
            Box(
                Modifier
                    .size(58.dp)
                    .shadow(14.dp, CircleShape, spotColor = H6.violet)
                    .clip(CircleShape)
                    .background(H6.gradient)
                    .border(1.dp, Color.White.copy(alpha = 0.35f), CircleShape)
                    .bouncy(onLongPress = { Nav.sheet = Sheet.Fab }) { Nav.newNote() },
                contentAlignment = Alignment.Center
            ) { Icon(Icons.Rounded.Add, "Nova nota (segure para mais)", tint = Color.White, modifier = Modifier.size(28.dp)) }
        }
        TabItem(Tab.SHARED, Icons.Rounded.Group)
        // The profile tab shows a badge while Store.unread is above zero.
        TabItem(Tab.PROFILE, Icons.Rounded.Person, badge = Store.unread > 0)
    }
}

/**
 * Tapping the selected tab clears Nav.stack and returns to that tab's root; tapping another tab
 * only changes Nav.tab and leaves the stack as it is.
 */
@Composable
private fun RowScope.TabItem(tab: Tab, icon: ImageVector, badge: Boolean = false) {
    val sel = Nav.tab == tab
    Column(
        Modifier
            .weight(1f)
            .height(54.dp)
            .bouncy { if (sel) Nav.stack.clear() else Nav.tab = tab },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Box {
            // The badge dot is drawn in the icon's Box at TopEnd, so it overlaps the icon's
            // corner.
            Icon(icon, null, tint = if (sel) H6.violet else P.muted, modifier = Modifier.size(25.dp))
            if (badge) Box(Modifier.align(Alignment.TopEnd).size(9.dp).background(H6.coral, CircleShape))
        }
        Spacer(Modifier.height(4.dp))
        // The dot below is always laid out and only turns transparent when the tab is not
        // selected, so tab heights never shift.
        Box(
            Modifier.size(5.dp).background(
                if (sel) H6.violet else Color.Transparent,
                CircleShape
            )
        )
    }
}

// ---------------------------------------------------------------------
// AppLock — bloqueio por senha ou biometria
// ---------------------------------------------------------------------
@Composable
fun AppLock(requestBiometric: (String, (Boolean) -> Unit) -> Unit) {
    // pwd lives only in this composition and starts empty each time the lock appears.
    val p = P
    var pwd by remember { mutableStateOf("") }
    // The biometric prompt opens once when the lock first appears; success clears Store.appLocked,
    // which removes this layer, and failure leaves it in place.
    LaunchedEffect(Unit) {
        requestBiometric("Desbloquear o H6NOTAS") { ok -> if (ok) Store.appLocked = false }
    }
    // A 0.97 alpha background almost fully hides the app beneath the lock.
    Box(
        Modifier.fillMaxSize().background(p.bg.copy(alpha = 0.97f)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            Modifier.padding(30.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Box(
                Modifier.size(84.dp).clip(RoundedCornerShape(26.dp)).background(H6.gradient),
                Alignment.Center
            ) { Icon(Icons.Rounded.Lock, null, Modifier.size(38.dp), Color.White) }
            Text("H6NOTAS bloqueado", color = p.text, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
            Text("Confirme que é você para continuar.", color = p.text2)
            // Runs the same prompt again by hand, for example after the automatic one was
            // cancelled.
            GradientButton("Desbloquear com biometria", icon = Icons.Rounded.Fingerprint) {
                requestBiometric("Desbloquear o H6NOTAS") { ok -> if (ok) Store.appLocked = false }
            }
            OutlinedTextField(
                pwd, { pwd = it }, Modifier.fillMaxWidth(),
                label = { Text("Senha do app (alternativa)") },
                visualTransformation = PasswordVisualTransformation(), singleLine = true
            )
            // Password fallback: Store.checkPassword decides; a wrong password keeps the lock and
            // shows a toast through Store.show.
            SoftButton("Desbloquear") {
                if (Store.checkPassword(pwd)) Store.appLocked = false
                else Store.show("Senha incorreta")
            }
        }
    }
}
