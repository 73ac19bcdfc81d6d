/*
 * Provides shared Compose pieces used by the screens: a painted background, modifier extensions
 * for glass and card surfaces and a press-to-shrink click, and buttons, rows, chips, rings,
 * avatars, status pills and text fields built on them. Colours are read at composition from P and
 * H6. Most clickable pieces route taps through bouncy, so they all get the same press animation;
 * EyeToggle uses an IconButton instead. api wraps suspend calls so an ApiException becomes a
 * message through Store.show instead of propagating. AuthField and EyeToggle share a show-password
 * flag through a composition local, so EyeToggle only acts when placed inside an AuthField
 * trailing slot.
 */
package br.com.zenteria.h6notas.ui

import android.graphics.BitmapFactory
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.CloudDone
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.CloudUpload
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material.icons.rounded.Sync
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.zenteria.h6notas.data.Api
import br.com.zenteria.h6notas.data.ApiException
import br.com.zenteria.h6notas.data.Store
import br.com.zenteria.h6notas.data.SyncState
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ---------------------------------------------------------------------
// Peças de UI compartilhadas pelas telas.
// ---------------------------------------------------------------------

/** Roda uma chamada à API; um erro vira toast e o resto do bloco é pulado. */
suspend fun api(block: suspend () -> Unit) {
    // Only ApiException is caught; exceptions of other types still reach the caller. A null
    // message falls back to the fixed text.
    try { block() } catch (e: ApiException) { Store.show(e.message ?: "Algo deu errado") }
}

// Fundo glass sempre presente: manchas suaves nas cores H6 sobre o fundo do tema.
@Composable
fun Aurora() {
    val pal = P
    // Blob opacity is 0.22 in dark mode and 0.16 otherwise, applied to each blob's centre colour.
    val a = if (pal.dark) .22f else .16f
    Canvas(Modifier.fillMaxSize().background(pal.bg)) {
        // Drawing is skipped while either side is zero, for example before layout, so no blob gets
        // a zero radius.
        if (size.minDimension <= 0f) return@Canvas
        // Each blob is a circle filled with a radial gradient that fades from the tinted colour at
        // its centre to transparent at radius r, so its edge blends into the background.
        fun blob(c: Color, at: Offset, r: Float) =
            drawCircle(Brush.radialGradient(listOf(c.copy(alpha = a), Color.Transparent), at, r), r, at)
        // Centres are fractions of both canvas sides, but radii are fractions of the width only;
        // on a 1000×2000 px canvas this blob sits at (100, 160) with radius 900.
        blob(H6.violet2, Offset(size.width * .1f, size.height * .08f), size.width * .9f)
        blob(H6.blue, Offset(size.width * .95f, size.height * .4f), size.width * .8f)
        blob(H6.orange, Offset(size.width * .2f, size.height * .95f), size.width * .75f)
    }
}

/** Vidro: fundo translúcido do tema com borda fina. */
fun Modifier.glass(radius: Dp, palette: Palette): Modifier =
    clip(RoundedCornerShape(radius)).background(palette.glass).border(1.dp, palette.line, RoundedCornerShape(radius))

/** Card: superfície sólida com borda fina. */
fun Modifier.card(radius: Dp, palette: Palette): Modifier =
    clip(RoundedCornerShape(radius)).background(palette.surface).border(1.dp, palette.line, RoundedCornerShape(radius))

/** Toque com “mola”: encolhe ao pressionar; toque longo opcional. */
@OptIn(ExperimentalFoundationApi::class)
fun Modifier.bouncy(onLongPress: (() -> Unit)? = null, onClick: () -> Unit): Modifier = composed {
    // The interaction source is remembered per composed instance, so the pressed state read below
    // is the one the clickable reports into.
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    // Pressing targets 94% scale; a damping ratio of 0.5 is under 1, so the spring overshoots a
    // little on release and gives the bounce.
    val scale by animateFloatAsState(if (pressed) .94f else 1f, spring(dampingRatio = .5f, stiffness = 600f), label = "bouncy")
    // graphicsLayer scales only drawing, so layout size and neighbours never move. It wraps
    // everything after it, so the whole element scales together. indication = null removes the
    // ripple, leaving the scale as the only press feedback.
    graphicsLayer { scaleX = scale; scaleY = scale }
        .combinedClickable(interactionSource = src, indication = null, onLongClick = onLongPress, onClick = onClick)
}

/**
 * Builds a full-width gradient action button. While the button is busy or disabled, the click
 * modifier is left out entirely, so taps do nothing and no press animation runs.
 */
@Composable
fun GradientButton(
    text: String,
    icon: ImageVector? = null,
    trailing: ImageVector? = null,
    busy: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Opacity drops to 0.5 only when the button is disabled; a busy button stays fully opaque but
    // is still not clickable.
    Row(
        Modifier.fillMaxWidth().then(if (enabled && !busy) Modifier.bouncy(onClick = onClick) else Modifier)
            .alpha(if (enabled) 1f else .5f).height(54.dp).clip(RoundedCornerShape(18.dp)).background(H6.gradient)
            .padding(horizontal = 18.dp),
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
    ) {
        // Enquanto ocupado, o spinner toma o lugar do ícone e o texto continua visível.
        if (busy) CircularProgressIndicator(Modifier.size(20.dp), Color.White, strokeWidth = 2.5.dp)
        else icon?.let { Icon(it, null, Modifier.size(20.dp), Color.White) }
        // The 8 dp gap appears only when something sits before the text, either the spinner or the
        // icon.
        if (busy || icon != null) Spacer(Modifier.width(8.dp))
        Text(text, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        // The trailing icon brings its own spacer, so nothing extra is laid out when trailing is
        // null.
        trailing?.let { Spacer(Modifier.width(8.dp)); Icon(it, null, Modifier.size(20.dp), Color.White) }
    }
}

/**
 * Builds a compact tinted button. The background is the given colour at 12% opacity, and the text
 * and icon use the full colour, so one argument sets the whole look.
 */
@Composable
fun SoftButton(text: String, color: Color = H6.violet, icon: ImageVector? = null, onClick: () -> Unit) {
    Row(
        Modifier.bouncy(onClick = onClick).clip(RoundedCornerShape(14.dp)).background(color.copy(alpha = .12f))
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon?.let { Icon(it, null, Modifier.padding(end = 6.dp).size(18.dp), color) }
        Text(text, color = color, fontWeight = FontWeight.Bold)
    }
}

/** Botão cheio: gradiente por padrão, ou a cor [bg] com texto do tema. */
@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, bg: Color = Color.Unspecified) {
    val pal = P
    // Color.Unspecified marks "no colour given". Any other bg switches to a flat fill with the
    // line border and theme text. The default draws the gradient with white text and a transparent
    // border.
    val plain = bg != Color.Unspecified
    Box(
        Modifier.fillMaxWidth().bouncy(onClick = onClick).height(54.dp).clip(RoundedCornerShape(18.dp))
            .background(if (plain) SolidColor(bg) else H6.gradient)
            .border(1.dp, if (plain) pal.line else Color.Transparent, RoundedCornerShape(18.dp)),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = if (plain) pal.text else Color.White, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold) }
}

/**
 * Builds a 42 dp glass button. A glass radius of 21 dp is half the size, which turns the rounded
 * rectangle into a full circle.
 */
@Composable
fun CircleIcon(icon: ImageVector, showDot: Boolean = false, onClick: () -> Unit) {
    val pal = P
    Box(Modifier.bouncy(onClick = onClick).size(42.dp).glass(21.dp, pal), contentAlignment = Alignment.Center) {
        Icon(icon, null, Modifier.size(21.dp), pal.text)
        // The optional 8 dp dot is inset 9 dp in the top-end corner and composed after the icon,
        // so it draws above it.
        if (showDot) Box(Modifier.align(Alignment.TopEnd).padding(9.dp).size(8.dp).background(H6.coral, CircleShape))
    }
}

/** Topo de tela: voltar (opcional), título e ações à direita. */
@Composable
fun TopBar(title: String, back: Boolean = true, actions: @Composable RowScope.() -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (back) {
            // The back button calls Nav.pop() directly; there is no parameter to change what it
            // does.
            CircleIcon(Icons.AutoMirrored.Rounded.ArrowBack) { Nav.pop() }
            Spacer(Modifier.width(12.dp))
        }
        // weight(1f) lets the title take the remaining width, which pushes actions to the right
        // end. The title is 30 sp without a back button and 24 sp with one.
        Text(title, Modifier.weight(1f), color = P.text, fontSize = if (back) 24.sp else 30.sp, fontWeight = FontWeight.ExtraBold)
        actions()
    }
}

@Composable
fun EmptyState(icon: ImageVector, title: String, text: String, action: String? = null, onAction: (() -> Unit)? = null) {
    val pal = P
    Column(Modifier.fillMaxWidth().padding(vertical = 30.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(64.dp).clip(RoundedCornerShape(22.dp)).background(pal.accentSoft), contentAlignment = Alignment.Center) {
            Icon(icon, null, Modifier.size(30.dp), pal.accent)
        }
        Text(title, Modifier.padding(top = 14.dp), color = pal.text, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
        Text(text, Modifier.padding(top = 6.dp, start = 10.dp, end = 10.dp), color = pal.text2, fontSize = 14.sp, textAlign = TextAlign.Center)
        // The button appears only when both the label and the callback are given; either one alone
        // is ignored.
        if (action != null && onAction != null) {
            Spacer(Modifier.height(18.dp))
            GradientButton(action, onClick = onAction)
        }
    }
}

@Composable
fun SectionHeader(title: String, action: String? = null, onAction: (() -> Unit)? = null) {
    Row(Modifier.fillMaxWidth().padding(top = 20.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), color = P.text, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
        // The action text shows whenever action is non-null, even without onAction; tapping it
        // then animates but calls nothing.
        action?.let { Text(it, Modifier.bouncy { onAction?.invoke() }, color = P.accent, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
    }
}

/**
 * Linha de ajustes/lista: ícone em quadrado colorido, título, subtítulo e, à direita, um texto
 * ([trailingText]) e o conteúdo [trailing] ou uma seta.
 */
@Composable
fun SetRow(
    icon: ImageVector,
    title: String,
    color: Color,
    subtitle: String? = null,
    trailingText: String? = null,
    tint: Color = Color.White,
    trailing: (@Composable () -> Unit)? = null,
    onClick: () -> Unit,
) {
    val pal = P
    Row(
        Modifier.fillMaxWidth().bouncy(onClick = onClick).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(34.dp).clip(RoundedCornerShape(11.dp)).background(color), contentAlignment = Alignment.Center) {
            Icon(icon, null, Modifier.size(19.dp), tint)
        }
        // The text column takes weight(1f), so the trailing text and the chevron or custom
        // trailing content stay at the right edge.
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(title, color = pal.text, fontWeight = FontWeight.SemiBold)
            subtitle?.let { Text(it, color = pal.muted, fontSize = 12.5.sp) }
        }
        trailingText?.let { Text(it, color = pal.muted, fontWeight = FontWeight.SemiBold) }
        // Custom trailing content replaces the chevron, and trailingText is shown before either
        // one.
        if (trailing != null) trailing() else Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = pal.muted)
    }
}

/**
 * Builds a pill-shaped toggle. Selected chips get the gradient with white content and a
 * transparent border; unselected chips get a surface fill with the line border and theme text.
 */
@Composable
fun Chip(label: String, icon: ImageVector?, selected: Boolean, onClick: () -> Unit) {
    val pal = P
    val fg = if (selected) Color.White else pal.text
    Row(
        Modifier.bouncy(onClick = onClick).clip(CircleShape)
            .background(if (selected) H6.gradient else SolidColor(pal.surface2))
            .border(1.dp, if (selected) Color.Transparent else pal.line, CircleShape)
            .padding(horizontal = 14.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon?.let { Icon(it, null, Modifier.padding(end = 6.dp).size(17.dp), fg) }
        Text(label, color = fg, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/** Anel de progresso (0..1) com o valor no centro e o rótulo embaixo. */
@Composable
fun Ring(progress: Float, color: Color, label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier.size(66.dp).drawBehind {
                // The arc box is shrunk by one stroke width and offset by half of it, so the
                // stroke's outer edge meets the box instead of being cut off. At 3 px per dp, 66
                // dp is 198 px, w is 21 px, the arc is 177 px and the offset is 10.5 px.
                val w = 7.dp.toPx()
                val arc = Size(size.width - w, size.height - w)
                drawArc(color.copy(alpha = .15f), 0f, 360f, false, Offset(w / 2, w / 2), arc, style = Stroke(w))
                // The track is a full circle at 15% alpha. The foreground starts at -90°, which is
                // the top, and sweeps clockwise. Progress is clamped, so 0.25 draws a quarter turn
                // and 1.7 draws a full circle.
                drawArc(color, -90f, 360f * progress.coerceIn(0f, 1f), false, Offset(w / 2, w / 2), arc, style = Stroke(w, cap = StrokeCap.Round))
            },
            contentAlignment = Alignment.Center,
        ) { Text(value, color = P.text, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1) }
        Text(label, Modifier.padding(top = 6.dp), color = P.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Foto do usuário, ou a inicial do nome sobre o gradiente enquanto não há foto. */
@Composable
fun Avatar(name: String?, url: String?, size: Dp) {
    // The initial is always composed, and the image, when a URL is given, is drawn over it. While
    // the image is loading or after it fails, RemoteImage draws nothing, so the initial stays
    // visible.
    Box(Modifier.size(size).clip(CircleShape).background(H6.gradient), contentAlignment = Alignment.Center) {
        // Surrounding spaces are trimmed before the first character is taken, and a null or blank
        // name shows "?". Font size is 40% of the avatar size, so 48 dp gives 19.2 sp.
        Text(name?.trim()?.firstOrNull()?.uppercase() ?: "?", color = Color.White, fontSize = (size.value * .4f).sp, fontWeight = FontWeight.ExtraBold)
        if (!url.isNullOrBlank()) RemoteImage(url, Modifier.fillMaxSize())
    }
}

/** Imagem da web, baixada fora da thread principal; nada aparece até carregar. */
@Composable
fun RemoteImage(url: String, modifier: Modifier = Modifier) {
    // produceState is keyed on url, so a new URL restarts the load. Until the new result arrives,
    // the state keeps its previous value; the first load starts from null.
    val img by produceState<ImageBitmap?>(null, url) {
        value = withContext(Dispatchers.IO) {
            runCatching {
                // Values starting with "/" are appended to Api.base by plain string concatenation;
                // any other value is opened as a full URL.
                val conn = URL(if (url.startsWith("/")) Api.base + url else url).openConnection() as HttpURLConnection
                // Timeouts are in milliseconds: 15 s to connect and 25 s to read.
                conn.connectTimeout = 15_000
                conn.readTimeout = 25_000
                // The stream is closed and the connection disconnected even when reading throws.
                // runCatching turns any thrown failure into null, and decodeStream also returns
                // null for data it cannot decode, so both cases leave nothing to show.
                try { conn.inputStream.use { BitmapFactory.decodeStream(it) } } finally { conn.disconnect() }
            }.getOrNull()?.asImageBitmap()
        }
    }
    // Nothing is composed while img is null, so the image takes no space until it loads.
    img?.let { Image(it, null, modifier, contentScale = ContentScale.Crop) }
}

/** Estado da sincronização; compacto mostra só o ícone. */
@Composable
fun SyncPill(compact: Boolean = false) {
    val pal = P
    val state = Store.syncState
    val pending = Store.getPendingCount()
    // Cases are checked in order and the first match wins. LOCAL beats everything, offline (the
    // flag or the state) beats syncing and error, and the pending count shows only when no state
    // case matches; ERROR with 3 pending shows the error, not "3 pendentes".
    val (icon, color, label) = when {
        state == SyncState.LOCAL -> Triple(Icons.Rounded.PhoneAndroid, pal.muted, "Local")
        !Store.online || state == SyncState.OFFLINE -> Triple(Icons.Rounded.CloudOff, H6.orange, "OFFLINE")
        state == SyncState.SYNCING -> Triple(Icons.Rounded.Sync, H6.blue, "Sincronizando")
        state == SyncState.ERROR -> Triple(Icons.Rounded.ErrorOutline, H6.coral, "Erro ao sincronizar")
        // The singular label is used only for exactly 1; for example, 2 gives "2 pendentes".
        pending > 0 -> Triple(Icons.Rounded.CloudUpload, H6.orange, if (pending == 1) "1 pendente" else "$pending pendentes")
        else -> Triple(Icons.Rounded.CloudDone, H6.green, "Sincronizado")
    }
    Row(
        Modifier.clip(CircleShape).background(color.copy(alpha = .13f))
            .padding(horizontal = if (compact) 9.dp else 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label doubles as the icon's content description, so the compact form still carries
        // the state text for accessibility.
        Icon(icon, label, Modifier.size(16.dp), color)
        if (!compact) Text(label, Modifier.padding(start = 5.dp), color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/** Aviso em faixa colorida; com [onClick], a faixa é tocável. */
@Composable
fun Banner(text: String, color: Color, onClick: (() -> Unit)? = null) {
    // The click modifier is added only when onClick is given, so a plain banner has no press
    // animation or click handling.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp).then(onClick?.let { Modifier.bouncy(onClick = it) } ?: Modifier)
            .clip(RoundedCornerShape(14.dp)).background(color.copy(alpha = .12f)).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.Info, null, Modifier.size(18.dp), color)
        Text(text, Modifier.padding(start = 8.dp), color = color, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun SheetTitle(text: String) {
    Text(text, Modifier.padding(bottom = 14.dp), color = P.text, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
}

/**
 * Padding applied after the background keeps the 12 dp inset inside the tinted area, while the 10
 * dp bottom padding applied before clip stays outside it.
 */
@Composable
fun ErrorBox(text: String) {
    Text(
        text,
        Modifier.fillMaxWidth().padding(bottom = 10.dp).clip(RoundedCornerShape(12.dp))
            .background(H6.coral.copy(alpha = .12f)).padding(12.dp),
        color = H6.coral, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
    )
}

// Estado “mostrar senha” do AuthField, lido pelo EyeToggle do seu trailing.
private val LocalSecretShown = compositionLocalOf<MutableState<Boolean>?> { null }

/**
 * The text lives in the caller's state, while the show flag is remembered per field and starts
 * hidden. The flag matters only when secret is true, and the text stays masked until the flag is
 * set.
 */
@Composable
fun AuthField(label: String, state: MutableState<String>, secret: Boolean = false, trailing: (@Composable () -> Unit)? = null) {
    val pal = P
    val shown = remember { mutableStateOf(false) }
    OutlinedTextField(
        state.value, { state.value = it }, Modifier.fillMaxWidth().padding(bottom = 10.dp),
        label = { Text(label) }, singleLine = true, shape = RoundedCornerShape(16.dp),
        visualTransformation = if (secret && !shown.value) PasswordVisualTransformation() else VisualTransformation.None,
        trailingIcon = trailing?.let { t -> { CompositionLocalProvider(LocalSecretShown provides shown) { t() } } },
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = pal.accent, unfocusedBorderColor = pal.line, focusedLabelColor = pal.accent,
        ),
    )
}

/** Olho que mostra/oculta a senha do AuthField em que está. */
@Composable
fun EyeToggle() {
    // Outside an AuthField trailing slot the local holds null, and nothing is composed.
    val shown = LocalSecretShown.current ?: return
    // Flipping the shared flag recomposes the owning AuthField, which adds or removes the password
    // mask.
    IconButton(onClick = { shown.value = !shown.value }) {
        Icon(
            if (shown.value) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
            if (shown.value) "Ocultar senha" else "Mostrar senha", tint = P.muted,
        )
    }
}
