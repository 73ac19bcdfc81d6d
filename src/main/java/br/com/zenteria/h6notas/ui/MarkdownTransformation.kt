/*
 * Edit-mode visual transformation that overlays inline markdown styling on the raw text without
 * changing it. `filter` runs independent regex passes over the string, and each pass adds spans to
 * a builder that holds an exact copy of the text. Because no characters are added or removed,
 * `OffsetMapping.Identity` keeps cursor and selection positions valid. Passes do not exclude one
 * another, so overlapping matches stack their styles. For example, "`**x**`" is both bold and
 * code-styled.
 */
package br.com.zenteria.h6notas.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextDecoration

/**
 * Destaque INLINE em modo edição — `**negrito**`, `*itálico*`, `~~riscado~~`,
 * `__sublinhado__`, `==destaque==`, `` `código` ``, `[links](url)`, URLs cruas e `#hashtags`,
 * com os delimitadores em cor atenuada. Não altera o texto (mapeamento de offsets é
 * identidade) — só monta um `AnnotatedString` com spans de cor/estilo por cima do texto bruto.
 * `code = true` = texto devolvido sem destaque (sem markdown).
 */
class MarkdownTransformation(
    private val accent: Color,
    private val dim: Color,
    private val code: Boolean,
) : VisualTransformation {

    override fun filter(text: AnnotatedString): TransformedText {
        // In code mode the input is returned untouched, with no spans added.
        if (code) return TransformedText(text, OffsetMapping.Identity)
        val s = text.text
        // The builder starts from a copy of `s`, so every range found in `s` can be used directly
        // as a span range.
        val b = AnnotatedString.Builder(s)

        // Compiles the pattern on every call and applies the action to each non-overlapping match,
        // from left to right.
        fun each(pattern: String, action: (MatchResult) -> Unit) {
            Regex(pattern).findAll(s).forEach(action)
        }

        // Dims the first and the last `inset` characters of the match. For example, "**oi**" spans
        // 0..5 and `inset` is 2, so [0,2) and [4,6) are dimmed.
        fun marks(m: MatchResult, inset: Int) { // atenua os delimitadores, mantém o conteúdo
            b.addStyle(SpanStyle(color = dim), m.range.first, m.range.first + inset)
            b.addStyle(SpanStyle(color = dim), m.range.last + 1 - inset, m.range.last + 1)
        }

        // The whole match, delimiters included, is made extra bold. The content cannot contain
        // '*'.
        each("\\*\\*([^*]+)\\*\\*") { m ->
            b.addStyle(SpanStyle(fontWeight = FontWeight.ExtraBold), m.range.first, m.range.last + 1)
            marks(m, 2)
        }
        // The lookbehind blocks a star that follows another star or a word character. It therefore
        // skips the inner stars of "**a**" and the stars in "2*3*4". The opening star must be
        // followed by a character that is not a space, and the closing star must not be followed
        // by a word character.
        each("(?<![*\\w])\\*([^*\\s][^*]*)\\*(?!\\w)") { m ->
            b.addStyle(SpanStyle(fontStyle = FontStyle.Italic), m.range.first, m.range.last + 1)
            marks(m, 1)
        }
        each("~~([^~]+)~~") { m ->
            b.addStyle(SpanStyle(textDecoration = TextDecoration.LineThrough), m.range.first, m.range.last + 1)
            marks(m, 2)
        }
        each("__([^_]+)__") { m ->
            b.addStyle(SpanStyle(textDecoration = TextDecoration.Underline), m.range.first, m.range.last + 1)
            marks(m, 2)
        }
        each("==([^=]+)==") { m ->
            b.addStyle(SpanStyle(background = Color(0x73FFC53D)), m.range.first, m.range.last + 1)
            marks(m, 2)
        }
        // Unlike the other delimited styles, the backticks are not dimmed.
        each("`([^`]+)`") { m ->
            b.addStyle(SpanStyle(color = H6.coral, fontFamily = FontFamily.Monospace, background = Color(0x14000000)), m.range.first, m.range.last + 1)
        }
        // The url part cannot contain spaces or ')'. The brackets and parentheses get the same
        // accent style as the text.
        each("\\[([^\\]]*)]\\(([^)\\s]+)\\)") { m ->
            b.addStyle(SpanStyle(color = accent, textDecoration = TextDecoration.Underline), m.range.first, m.range.last + 1)
        }
        // A raw URL ends at whitespace, ')' or ']', so a URL inside "[x](url)" stops before the
        // closing parenthesis.
        each("https?://[^\\s)\\]]+") { m ->
            b.addStyle(SpanStyle(color = accent, textDecoration = TextDecoration.Underline), m.range.first, m.range.last + 1)
        }
        // A hashtag must start the text or follow whitespace. Only the tag itself (group 1) is
        // styled, not the whitespace before it. "# Title" and "x#tag" do not match, and "#a" is
        // too short. With no end anchor, a longer tag has only its first 40 characters after '#'
        // styled.
        each("(?:^|\\s)(#[\\p{L}\\p{N}_-]{2,40})") { m ->
            m.groups[1]?.range?.let {
                b.addStyle(SpanStyle(color = accent, fontWeight = FontWeight.Bold), it.first, it.last + 1)
            }
        }
        return TransformedText(b.toAnnotatedString(), OffsetMapping.Identity)
    }
}
