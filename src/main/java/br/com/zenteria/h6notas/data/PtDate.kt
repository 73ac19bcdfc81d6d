/*
 * Formats timestamps as Portuguese labels for lists, section headers and greetings, and parses
 * free Portuguese date and time phrases into epoch milliseconds. Every label is measured against
 * startOfDay() of now(), using the default Calendar and its time zone. parse returns at once on a
 * relative offset such as "em 2 horas". Otherwise it resolves a target day and an hour separately,
 * then combines them, with fallbacks for whichever one is absent.
 */
package br.com.zenteria.h6notas.data

import java.util.Calendar
import java.util.Locale

/**
 * Datas em português: formatação e parser de datas/horários em linguagem natural.
 */
object PtDate {
    val months = listOf("janeiro","fevereiro","março","abril","maio","junho",
        "julho","agosto","setembro","outubro","novembro","dezembro")
    val weekdays = listOf("domingo","segunda-feira","terça-feira","quarta-feira",
        "quinta-feira","sexta-feira","sábado")
    /**
     * A fixed 24-hour span, added to or subtracted from startOfDay values to reach neighbouring
     * day boundaries.
     */
    const val DAY = 86_400_000L

    private fun cal(ms: Long): Calendar = Calendar.getInstance().apply { timeInMillis = ms }

    fun startOfDay(ms: Long = now()): Long = cal(ms).apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    fun time(ms: Long): String = cal(ms).let { String.format("%02d:%02d", it[Calendar.HOUR_OF_DAY], it[Calendar.MINUTE]) }

    /** "12 de agosto" (ano atual é implícito) ou "12 de agosto de 2024". */
    fun long(ms: Long, year: Boolean = false): String {
        val c = cal(ms)
        val y = c[Calendar.YEAR]
        val month = months[c[Calendar.MONTH]]
        val sameYear = y == cal(now())[Calendar.YEAR]
        return "${c[Calendar.DAY_OF_MONTH]} de $month" +
            (if (year || !sameYear) " de $y" else "")
    }

    /** Data/hora abreviada (listas: hoje→hora, ontem, semana, data). */
    fun short(ms: Long): String {
        val sod = startOfDay()
        return when {
            ms >= sod -> time(ms)
            ms >= sod - DAY -> "Ontem"
            // Calendar numbers Sunday as 1, matching the list's first entry, hence the minus one.
            // Example: Tuesday (3) gives "terça-feira", trimmed to "terça". Only the six days
            // before today land here.
            ms >= sod - 6 * DAY -> weekdays[cal(ms)[Calendar.DAY_OF_WEEK] - 1].replace("-feira", "")
            else -> cal(ms).let { String.format("%02d/%02d/%02d", it[Calendar.DAY_OF_MONTH], it[Calendar.MONTH] + 1, it[Calendar.YEAR] % 100) }
        }
    }

    /** "Hoje, 14:30" / "Amanhã, 14:30" / "12 de agosto, 14:30". */
    fun whenStr(ms: Long): String {
        val sod = startOfDay()
        val d = when {
            ms >= sod && ms < sod + DAY -> "Hoje"
            ms >= sod + DAY && ms < sod + 2 * DAY -> "Amanhã"
            else -> long(ms)
        }
        return "$d, ${time(ms)}"
    }

    /** "há 3 min", "há 2 h"… */
    fun relative(ms: Long): String {
        // The elapsed time is in whole seconds. Future timestamps give a negative value and fall
        // into "agora mesmo". Example: 7200 s gives "há 2 h" and 90000 s gives "há 1 dia".
        val d = (now() - ms) / 1000
        return when {
            d < 45 -> "agora mesmo"
            d < 3600 -> "há ${d / 60} min"
            d < 86400 -> "há ${d / 3600} h"
            d < 7 * 86400 -> "há ${d / 86400} ${if (d / 86400 > 1) "dias" else "dia"}"
            else -> long(ms)
        }
    }

    /** Grupo de uma data para seção de lista ("Hoje", "Ontem", "7 dias anteriores"…). */
    fun group(ms: Long): String {
        val sod = startOfDay()
        return when {
            ms >= sod -> "Hoje"
            ms >= sod - DAY -> "Ontem"
            ms >= sod - 7 * DAY -> "7 dias anteriores"
            ms >= sod - 30 * DAY -> "30 dias anteriores"
            // From 30 days back onward, dates in the current year are grouped by capitalised month
            // name, such as "Março". Older years are grouped by the bare year number.
            cal(ms)[Calendar.YEAR] == cal(now())[Calendar.YEAR] -> months[cal(ms)[Calendar.MONTH]].replaceFirstChar { it.uppercase(Locale.ROOT) }
            else -> cal(ms)[Calendar.YEAR].toString()
        }
    }

    val greeting: String get() {
        val h = cal(now())[Calendar.HOUR_OF_DAY]
        return when {
            h < 5 -> "Boa madrugada,"
            h < 12 -> "Bom dia,"
            h < 18 -> "Boa tarde,"
            else -> "Boa noite,"
        }
    }

    /**
     * Converte data/horário em português natural. Aceita: "hoje/amanhã/depois de amanhã",
     * "segunda", "dia 15", "12/08", "12/08/2025", "em 2 horas/dias", "daqui a 30 min"
     * + horário "14:30", "14h30", "2h", "de manhã/à tarde/à noite", "meio-dia".
     * Retorna o timestamp ou null se não houver data nem hora reconhecíveis.
     */
    fun parse(text: String): Long? {
        // All patterns below are written in lowercase without accents, so they match only text in
        // the form norm returns.
        val t = text.norm()
        val now = now()

        // "em/daqui a N dias|horas" → relativo a agora
        Regex("""\b(?:em|daqui a|daqui)\s+(\d{1,3})\s*(minutos?|min|horas?|h|dias?)\b""").find(t)?.let { m ->
            val n = m.groupValues[1].toLong()
            // The unit is picked by first letter: "min"/"minutos" give minutes, "h"/"horas" give
            // hours, and "dia"/"dias" fall to the else branch. Example: "daqui a 2 horas" gives
            // now + 7_200_000.
            val unit = when (m.groupValues[2][0]) { 'm' -> 60_000L; 'h' -> 3_600_000L; else -> DAY }
            return now + n * unit
        }

        var day: Long? = null                       // start-of-day do alvo
        val sod = startOfDay()
        when {
            // This must come before the "amanha" check, because "depois de amanha" also contains
            // "amanha".
            Regex("""\bdepois de amanha\b""").containsMatchIn(t) -> day = sod + 2 * DAY
            Regex("""\bamanha\b""").containsMatchIn(t) -> day = sod + DAY
            Regex("""\bhoje\b""").containsMatchIn(t) -> day = sod
        }
        // dia da semana
        if (day == null) {
            Regex("""\b(segunda|terca|quarta|quinta|sexta|sabado|domingo)\b""").find(t)?.let { m ->
                val target = mapOf("domingo" to 1, "segunda" to 2, "terca" to 3, "quarta" to 4,
                    "quinta" to 5, "sexta" to 6, "sabado" to 7)[m.groupValues[1]]!!
                val cur = cal(sod)[Calendar.DAY_OF_WEEK]
                // Example: on Friday (6), "segunda" (2) gives (2 − 6 + 7) % 7 = 3 days ahead.
                // Naming today's weekday gives 0, which becomes 7, so the match is a week later.
                var add = (target - cur + 7) % 7
                if (add == 0) add = 7                       // sempre o próximo
                val c = cal(sod); c.add(Calendar.DAY_OF_MONTH, add); day = c.timeInMillis
            }
        }
        // 12/08 ou 12/08/2025
        if (day == null) {
            // A two-digit year gets 2000 added. Without a year, a date already past this year
            // moves to next year. Example: "12/08" typed on 20 August means 12 August of next
            // year.
            Regex("""\b(\d{1,2})/(\d{1,2})(?:/(\d{2,4}))?\b""").find(t)?.let { m ->
                var y = m.groupValues[3].toIntOrNull() ?: cal(now)[Calendar.YEAR]
                if (y < 100) y += 2000
                val tc = Calendar.getInstance()
                tc.set(y, m.groupValues[2].toInt() - 1, m.groupValues[1].toInt(), 0, 0, 0)
                tc.set(Calendar.MILLISECOND, 0)
                if (tc.timeInMillis < sod && m.groupValues[3].isEmpty()) tc.add(Calendar.YEAR, 1)
                day = tc.timeInMillis
            }
        }
        // "dia 15"
        if (day == null) {
            Regex("""\bdia\s+(\d{1,2})\b""").find(t)?.let { m ->
                val c = cal(sod); c[Calendar.DAY_OF_MONTH] = m.groupValues[1].toInt()
                // A day number already past this month moves to next month. Example: "dia 5" typed
                // on the 20th gives the 5th of next month.
                if (c.timeInMillis < sod) c.add(Calendar.MONTH, 1)
                day = c.timeInMillis
            }
        }

        // horário: "14:30" / "14h30" / "9h" / "às 14" / "2 horas"
        var hour: Int? = null; var minute = 0
        // Hours of 24 or more are ignored, so the word-based fallbacks below still get a chance.
        Regex("""\b(?:as|a)?\s*(\d{1,2})(?::(\d{2})|h(\d{2})?|\s*horas?)\b""").find(t)?.let { m ->
            if (m.groupValues[1].toInt() < 24) {
                hour = m.groupValues[1].toInt()
                minute = m.groupValues[2].toIntOrNull() ?: m.groupValues[3].toIntOrNull() ?: 0
            }
        }
        if (hour == null) {
            when {
                t.contains("meio-dia") || t.contains("meio dia") -> hour = 12
                t.contains("de manha") || t.contains("pela manha") -> hour = 9
                t.contains("a tarde") || t.contains("de tarde") -> hour = 15
                t.contains("a noite") || t.contains("de noite") -> hour = 20
            }
        }

        if (day == null && hour == null) return null
        // A day without an hour defaults to 09:00. An hour without a day that has already passed
        // today moves to tomorrow. Example: "às 14" said at 16:00 gives 14:00 tomorrow.
        var ts = if (day != null) {
            cal(day!!).apply { set(Calendar.HOUR_OF_DAY, hour ?: 9); set(Calendar.MINUTE, if (hour == null) 0 else minute) }.timeInMillis
        } else sod + (hour!!) * 3_600_000L + minute * 60_000L
        // sem data explícita e o horário já passou → amanhã no mesmo horário
        if (day == null && ts < now) ts += DAY
        return ts
    }
}
