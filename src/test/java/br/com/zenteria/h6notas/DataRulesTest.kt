/*
 * Plain JUnit tests with no Android runtime; they compare fixed inputs with fixed outputs. The
 * date tests instead build expected values from the current Calendar with small helpers: an offset
 * day, the next occurrence of an hour, the next weekday and a fixed date. This way the assertions
 * hold on whatever day the suite runs.
 */
package br.com.zenteria.h6notas

import br.com.zenteria.h6notas.data.Block
import br.com.zenteria.h6notas.data.LockCrypto
import br.com.zenteria.h6notas.data.Md
import br.com.zenteria.h6notas.data.NoteContent
import br.com.zenteria.h6notas.data.PtDate
import br.com.zenteria.h6notas.data.Tags
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules the jobs rest on: markdown import/export, titles, tags, dates in Portuguese, lock verifier. */
class DataRulesTest {

    @Test fun markdownRoundTripPlainAndTitle() {
        val md = listOf(
            "# Compras", "## Seção", "- pão", "  - [x] leite", "- [ ] ovos", "1. um", "2. dois", "> citação",
            "", "---", "https://exemplo.com", "```", "code", "  recuado", "```",
        ).joinToString("\n")
        // Fifteen lines become twelve blocks. The empty line is one "p", and the fenced lines
        // collapse into a single "code" block that keeps its inner lines and indent.
        val c = NoteContent.fromMarkdown(md)
        assertEquals(
            listOf("h1", "h2", "bullet", "check", "check", "num", "num", "quote", "p", "divider", "link", "code"),
            c.blocks.map { it.t },
        )
        // The two-space indent gives the nested check indent 1; k holds the checked state.
        assertEquals(1, c.blocks[3].indent); assertEquals(true, c.blocks[3].k); assertEquals(false, c.blocks[4].k)
        // Serialising back must reproduce the input exactly, so one round trip covers every block
        // type.
        assertEquals(md, c.markdown)
        // checks is (done, total): one ticked out of two checkboxes.
        assertEquals(1 to 2, c.checks)
        // Checks render as ☑ and ☐, the empty paragraph and the divider each leave an empty line,
        // and code keeps its inner indent.
        assertEquals(
            "Compras\nSeção\n• pão\n☑ leite\n☐ ovos\num\ndois\ncitação\n\n\nhttps://exemplo.com\ncode\n  recuado",
            c.plain,
        )
        assertEquals("Compras", c.title)
        // numbering restarts after a non-"num" block; the first plain line becomes the title only when asked
        val nums = NoteContent.fromMarkdown("1. a\n2. b\nc\n1. d", firstAsTitle = false)
        assertEquals("1. a\n2. b\nc\n1. d", nums.markdown)
        // By default a leading plain line is turned into an h1.
        assertEquals("h1", NoteContent.fromMarkdown("Primeira linha\nresto").blocks[0].t)
        // titles: markers stripped, first line, 120 chars, fallbacks
        assertEquals("Olá mundo", NoteContent.fromMarkdown("**Olá** *mundo*\nresto").title)
        // A 200-character first line is cut to 120.
        assertEquals("x".repeat(120), NoteContent.fromMarkdown("x".repeat(200)).title)
        assertEquals("Nova nota", NoteContent.empty().title)
        // A heading of only markers and spaces strips to nothing, so the fallback title is used.
        assertEquals("Nova nota", NoteContent(blocks = listOf(Block.of("h1", "**  **"))).title)
        assertEquals("Tabela", NoteContent(blocks = listOf(Block(t = "table", rows = listOf(listOf("a"))))).title)
    }

    @Test fun tagsAndMarkdownStripping() {
        // Tags come out lowercased and deduplicated in first-seen order. They keep accents,
        // digits, hyphen and underscore. A "#" inside a word such as a#bc does not start a tag,
        // and "#x" is not returned.
        assertEquals(
            listOf("trabalho", "ação", "c-1_2"),
            Tags.extract("Ideias #Trabalho e #ação, email a#bc #x\n#trabalho #c-1_2"),
        )
        assertEquals(
            "negrito, itálico, riscado, marca, code e site",
            Md.strip("**negrito**, *itálico*, ~~riscado~~, ==marca==, `code` e [site](https://a.b)"),
        )
        // A "*" between digits is not treated as emphasis, so the text is unchanged.
        assertEquals("2*3*4", Md.strip("2*3*4"))
    }

    /**
     * Today plus the given days, at h:m, with seconds and milliseconds zeroed.
     */
    private fun at(days: Int, h: Int, m: Int = 0): Long = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_MONTH, days)
        set(Calendar.HOUR_OF_DAY, h); set(Calendar.MINUTE, m); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /** A time without a date: today, or tomorrow when it has passed. */
    private fun next(h: Int, m: Int = 0) = at(0, h, m).let { if (it < System.currentTimeMillis()) at(1, h, m) else it }

    /**
     * Counting starts at tomorrow, so a weekday equal to today resolves to next week.
     */
    private fun weekday(dow: Int, h: Int): Long {
        var d = 1
        while (Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, d) }[Calendar.DAY_OF_WEEK] != dow) d++
        return at(d, h)
    }

    private fun date(y: Int, month: Int, d: Int, h: Int) =
        Calendar.getInstance().apply { clear(); set(y, month, d, h, 0, 0) }.timeInMillis

    @Test fun ptDateParsesItsDocumentedPhrases() {
        assertEquals(at(0, 14, 30), PtDate.parse("hoje 14:30"))
        // "amanhã" with no time defaults to 9:00; "à noite" below means 20:00.
        assertEquals(at(1, 9), PtDate.parse("amanhã"))
        assertEquals(at(1, 14), PtDate.parse("amanhã às 14h"))
        assertEquals(at(2, 14, 30), PtDate.parse("depois de amanhã 14h30"))
        assertEquals(weekday(Calendar.MONDAY, 9), PtDate.parse("segunda"))
        assertEquals(weekday(Calendar.FRIDAY, 20), PtDate.parse("sexta à noite"))
        // "dia 15" is the 15th of this month at 9:00, or of next month when that is already before
        // today's midnight.
        val dia15 = Calendar.getInstance().apply {
            set(Calendar.DAY_OF_MONTH, 15); set(Calendar.HOUR_OF_DAY, 9); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            if (timeInMillis < at(0, 0)) add(Calendar.MONTH, 1)
        }.timeInMillis
        assertEquals(dia15, PtDate.parse("dia 15"))
        val y = Calendar.getInstance()[Calendar.YEAR]
        // A day/month with no year takes this year, or next year when that day's midnight has
        // already passed.
        val aug12 = date(y, Calendar.AUGUST, 12, 9).let { if (it - 9 * 3_600_000L < at(0, 0)) date(y + 1, Calendar.AUGUST, 12, 9) else it }
        assertEquals(aug12, PtDate.parse("12/08"))
        assertEquals(date(2025, Calendar.AUGUST, 12, 9), PtDate.parse("12/08/2025"))
        // A two-digit year "25" gives the same instant as "2025".
        assertEquals(date(2025, Calendar.AUGUST, 12, 9), PtDate.parse("12/08/25"))
        // Relative phrases are measured from a timestamp taken just before parsing, allowing up to
        // two seconds of drift.
        for ((phrase, ms) in listOf("em 2 horas" to 7_200_000L, "em 3 dias" to 3 * 86_400_000L, "daqui a 30 min" to 1_800_000L)) {
            val t0 = System.currentTimeMillis()
            val got = PtDate.parse(phrase)!! - t0
            assertTrue("$phrase: $got", got in ms..ms + 2_000)
        }
        // A bare hour or part of day gives its next occurrence, today if still ahead and otherwise
        // tomorrow. "2h" is 02:00, morning is 9, afternoon 15 and noon 12.
        assertEquals(next(2), PtDate.parse("2h"))
        assertEquals(next(9), PtDate.parse("de manhã"))
        assertEquals(next(15), PtDate.parse("à tarde"))
        assertEquals(next(12), PtDate.parse("meio-dia"))
        // Text with no date phrase returns null.
        assertNull(PtDate.parse("comprar pão"))
    }

    @Test fun lockVerifierIsPbkdf2OfThePasswordSaltedByUser() {
        // Expected values: PBKDF2-HMAC-SHA256, 100k iterations, 32 bytes, salt "h6notas:<uid|local>" (computed apart).
        assertEquals("679182f61105b645f3cb71645010efcf9357a17cebef5adcd7766391169ed4cb", LockCrypto.verifier("segredo", 7))
        // The same password gives a different verifier without a user id, so the salt, not the
        // password alone, decides the result.
        assertEquals("742dfd8d16bdff537a90b660d932eb76b966ba18be80e30b754245d3c38fe5a9", LockCrypto.verifier("segredo", null))
    }
}
