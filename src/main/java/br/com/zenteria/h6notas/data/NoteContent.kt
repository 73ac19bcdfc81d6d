/*
 * Holds a note as a versioned, serializable list of typed blocks and derives markdown, plain text,
 * a title, checklist progress and an emptiness flag from them on every read. The companion builds
 * notes, either as a blank template or by parsing markdown text line by line into the same block
 * types that the markdown getter writes back out.
 */
package br.com.zenteria.h6notas.data

import kotlinx.serialization.Serializable

@Serializable
data class NoteContent(
    val v: Int = 1,
    val blocks: List<Block> = emptyList(),
) {
    // exporta os blocos como markdown
    val markdown: String get() {
        var num = 0
        // The counter restarts on any non-"num" block, so types num, num, p, num render as 1., 2.,
        // the paragraph text, then 1. again.
        return blocks.joinToString("\n") { b ->
            if (b.t != "num") num = 0
            // Two spaces per indent level (indent 2 gives four spaces); only bullet, num and check
            // lines use it.
            val ind = "  ".repeat(b.indent)
            when (b.t) {
                "h1" -> "# ${b.text}"
                "h2" -> "## ${b.text}"
                "h3" -> "### ${b.text}"
                "bullet" -> "$ind- ${b.text}"
                "num" -> "$ind${++num}. ${b.text}"
                "check" -> "$ind- [${if (b.k == true) "x" else " "}] ${b.text}"
                "quote", "callout" -> "> ${b.text}"
                "code" -> "```\n${b.text}\n```"
                "link" -> if (b.text.isEmpty()) (b.url ?: "") else "[${b.text}](${b.url})"
                "table" -> (b.rows ?: emptyList()).mapIndexed { ri, row ->
                    "| " + row.joinToString(" | ") + " |" +
                        if (ri == 0) "\n|" + row.joinToString("") { " --- |" } else ""
                }.joinToString("\n")
                "divider" -> "---"
                else -> b.text
            }
        }
    }

    // texto bruto (sem marcadores de markdown)
    val plain: String get() = blocks.joinToString("\n") { b ->
        when (b.t) {
            "bullet" -> "• " + Md.strip(b.text)
            "check" -> (if (b.k == true) "☑ " else "☐ ") + Md.strip(b.text)
            "link" -> listOf(b.text, b.url ?: "").filter { it.isNotEmpty() }.joinToString(" ")
            "table" -> (b.rows ?: emptyList()).joinToString("\n") { it.joinToString(" · ") }
            "divider" -> ""
            else -> Md.strip(b.text)
        }
    }

    val title: String get() {
        // Tables count as content even without text; if no block qualifies, the fallback title is
        // used.
        val first = blocks.firstOrNull { it.text.isNotBlank() || it.t == "table" } ?: return "Nova nota"
        val raw = when (first.t) {
            "table" -> "Tabela"
            else -> Md.strip(first.text)
        }
        // Keeps the first line only, cut to 120 characters and then trimmed, falling back when
        // that leaves nothing.
        return raw.lineSequence().first().take(120).trim().ifEmpty { "Nova nota" }
    }

    // progresso (concluidos / total)
    val checks: Pair<Int, Int> get() {
        val cs = blocks.filter { it.t == "check" }
        // A k of null counts as not done, so three checks with two true give (2, 3).
        return cs.count { it.k == true } to cs.size
    }

    /**
     * A list with no blocks is empty, because all() is true on an empty list.
     */
    val isEmpty: Boolean
        get() = blocks.all { it.text.isBlank() && it.t !in setOf("table", "link", "divider") }

    companion object {
        fun empty(title: String = ""): NoteContent = NoteContent(
            blocks = listOf(Block.of("h1", title), Block.of("p")),
        )

        // converte texto markdown em blocos
        fun fromMarkdown(text: String, firstAsTitle: Boolean = true): NoteContent {
            val out = mutableListOf<Block>()
            var code: Block? = null
            // Carriage returns are dropped so CRLF and LF input split the same way.
            for (raw in text.replace("\r", "").split("\n")) {
                // Any fence line toggles code mode; text after the backticks is discarded along
                // with the line.
                if (raw.trim().startsWith("```")) {
                    if (code != null) { out.add(code); code = null } else code = Block.of("code")
                    continue
                }
                // Inside a fence, lines are kept raw with their indentation, joined by newlines.
                if (code != null) { code = code.copy(text = if (code.text.isEmpty()) raw else code.text + "\n" + raw); continue }
                // Every two leading whitespace characters add one level, capped at 4, so five
                // leading spaces give indent 2.
                val indent = ((raw.length - raw.trimStart().length) / 2).coerceAtMost(4)
                val line = raw.trim()
                // Branch order matters: "- [x] task" must reach the check rule before the bullet
                // rule, and "#### x" fails the heading rule, so it becomes a paragraph.
                when {
                    line.isEmpty() -> out.add(Block.of("p"))
                    Regex("^(#{1,3})\\s+(.*)$").find(line) != null -> {
                        val m = Regex("^(#{1,3})\\s+(.*)$").find(line)!!
                        out.add(Block.of("h${m.groupValues[1].length}", m.groupValues[2]))
                    }
                    Regex("^(?:[-*]\\s+)?\\[( |x|X)]\\s+(.*)$").find(line) != null -> {
                        val m = Regex("^(?:[-*]\\s+)?\\[( |x|X)]\\s+(.*)$").find(line)!!
                        out.add(Block.of("check", m.groupValues[2], m.groupValues[1].lowercase() == "x", indent))
                    }
                    Regex("^[-*•]\\s+(.*)$").find(line) != null ->
                        out.add(Block.of("bullet", Regex("^[-*•]\\s+(.*)$").find(line)!!.groupValues[1], indent = indent))
                    // The written number is discarded, and markdown output renumbers from 1.
                    Regex("^\\d+[.)]\\s+(.*)$").find(line) != null ->
                        out.add(Block.of("num", Regex("^\\d+[.)]\\s+(.*)$").find(line)!!.groupValues[1], indent = indent))
                    Regex("^>\\s?(.*)$").find(line) != null ->
                        out.add(Block.of("quote", Regex("^>\\s?(.*)$").find(line)!!.groupValues[1]))
                    line == "---" -> out.add(Block(t = "divider"))
                    // A bare URL becomes a link with empty text, which the markdown getter writes
                    // back as just the URL.
                    Regex("^https?://\\S+$").matches(line) ->
                        out.add(Block(t = "link", text = "", url = line))
                    else -> out.add(Block.of("p", line))
                }
            }
            // An unclosed fence still keeps the code collected so far.
            if (code != null) out.add(code)
            // This guarantees out[0] exists for the title step below.
            if (out.isEmpty()) out.add(Block.of("p"))
            // a primeira linha vira o titulo (H1)
            if (firstAsTitle && out[0].t == "p") out[0] = out[0].copy(t = "h1")
            return NoteContent(blocks = out)
        }
    }
}
