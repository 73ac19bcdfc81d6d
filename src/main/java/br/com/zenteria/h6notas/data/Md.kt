package br.com.zenteria.h6notas.data

/** Strip markdown markers from text. */
object Md {
    fun strip(s: String): String {
        var t = s
        // [text](url) -> text
        t = Regex("\\[([^\\]]*)]\\(([^)]+)\\)").replace(t, "$1")
        // inline markers ** ~~ == __ `
        for (marker in listOf("**", "~~", "==", "__", "`")) {
            // Runs before the italic pass, so any remaining single * can only be italic; "**x**"
            // becomes "x" here.
            t = t.replace(marker, "")
        }
        // italic *x*
        t = Regex("(^|[^*\\w])\\*([^*]+)\\*").replace(t, "$1$2")
        return t
    }
}
