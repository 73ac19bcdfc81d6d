/*
 * Defines the fixed set of starter note templates that the UI offers. Each entry pairs an
 * identifier, an icon, a color name, a title and a short description with a lambda that builds a
 * fresh list of blocks. The dates and weekday names are read inside those lambdas, so they reflect
 * the moment a lambda runs rather than when `all` is first initialized. Every template except the
 * to-do list ends with a paragraph holding a hashtag.
 */
package br.com.zenteria.h6notas.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Checklist
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Lightbulb
import androidx.compose.material.icons.rounded.MenuBook
import androidx.compose.material.icons.rounded.School
import androidx.compose.material.icons.rounded.ShoppingCart
import androidx.compose.material.icons.rounded.ViewKanban
import br.com.zenteria.h6notas.data.Block
import br.com.zenteria.h6notas.data.PtDate
import br.com.zenteria.h6notas.data.now
import java.util.Calendar

object Templates {
    /**
     * Sets header on the table block; each call below passes the column titles as the first inner
     * list, followed by the body rows.
     */
    private fun tbl(r: List<List<String>>) = Block(t = "table", rows = r, header = true)

    /**
     * The list order is the order the templates appear in. Each id string should stay distinct,
     * because it is the only field given as a plain identifier.
     */
    val all: List<Template> = listOf(
        Template("meeting", Icons.Rounded.Groups, "blue", "Reunião", "Pauta, decisões e próximos passos") {
            // Blocks created with only a type, such as the bullet and check entries, start empty
            // so the user fills them in; check items are explicitly unchecked.
            listOf(Block.of("h1", "Reunião — ${PtDate.long(now())}"), Block.of("p", "**Participantes:** "),
                Block.of("h2", "Pauta"), Block.of("bullet"), Block.of("h2", "Decisões"), Block.of("bullet"),
                Block.of("h2", "Próximos passos"), Block.of("check", checked = false), Block.of("p", "#reuniao"))
        },
        Template("todo", Icons.Rounded.Checklist, "green", "Lista de tarefas", "Checklist rápida para o dia") {
            // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 yields
            // an index from 0 to 6. For example, Wednesday is 4, which gives index 3.
            // PtDate.weekdays therefore needs seven entries starting with Sunday.
            val d = PtDate.weekdays[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1]
            listOf(Block.of("h1", "Tarefas de $d"), Block.of("check", checked = false),
                Block.of("check", checked = false), Block.of("check", checked = false))
        },
        Template("daily", Icons.Rounded.MenuBook, "violet", "Diário", "Gratidão, destaques e aprendizados") {
            listOf(Block.of("h1", PtDate.long(now(), true)), Block.of("h3", "✨ Sou grato(a) por"),
                Block.of("bullet"), Block.of("h3", "🎯 Destaque do dia"), Block.of("p"),
                Block.of("h3", "💡 O que aprendi"), Block.of("p"), Block.of("p", "#diario"))
        },
        Template("project", Icons.Rounded.ViewKanban, "orange", "Projeto", "Objetivo, etapas, links e prazos") {
            // The Cronograma table has one header row and two empty body rows, each with three
            // cells matching the Etapa, Responsável and Prazo columns.
            listOf(Block.of("h1", "Novo projeto"), Block.of("callout", "**Objetivo:** "), Block.of("h2", "Etapas"),
                Block.of("check", "Briefing", false), Block.of("check", "Criação", false),
                Block.of("check", "Aprovação", false), Block.of("h2", "Arquivos"),
                Block(t = "link", text = "Pasta no Google Drive", url = "https://drive.google.com"),
                Block.of("h2", "Cronograma"),
                tbl(listOf(listOf("Etapa", "Responsável", "Prazo"), listOf("", "", ""), listOf("", "", ""))),
                Block.of("p", "#projeto"))
        },
        Template("shopping", Icons.Rounded.ShoppingCart, "coral", "Lista de compras", "Organizada por seções") {
            listOf(Block.of("h1", "Lista de compras"), Block.of("h3", "Mercado"), Block.of("check", checked = false),
                Block.of("h3", "Farmácia"), Block.of("check", checked = false), Block.of("p", "#compras"))
        },
        Template("study", Icons.Rounded.School, "teal", "Estudos", "Resumo, conceitos e revisão") {
            listOf(Block.of("h1", "Resumo de estudo"), Block.of("p", "**Matéria:** "), Block.of("h2", "Conceitos-chave"),
                Block.of("bullet"), Block.of("h2", "Perguntas para revisar"), Block.of("num"),
                Block.of("quote", "Ensinar é aprender duas vezes."), Block.of("p", "#estudos"))
        },
        Template("week", Icons.Rounded.CalendarMonth, "indigo", "Planejamento semanal", "Sua semana em uma tabela") {
            // The week table has a header row plus five rows, Segunda through Sexta, so weekends
            // are left out.
            listOf(Block.of("h1", "Semana de ${PtDate.long(now())}"),
                tbl(listOf(listOf("Dia", "Prioridade", "Feito?"), listOf("Segunda", "", ""), listOf("Terça", "", ""),
                    listOf("Quarta", "", ""), listOf("Quinta", "", ""), listOf("Sexta", "", ""))),
                Block.of("h2", "Metas da semana"), Block.of("check", checked = false), Block.of("p", "#planejamento"))
        },
        Template("brain", Icons.Rounded.Lightbulb, "yellow", "Brainstorm", "Ideias soltas, depois organizadas") {
            listOf(Block.of("h1", "Brainstorm"), Block.of("p", "Tema: "), Block.of("h2", "Ideias"), Block.of("bullet"),
                Block.of("h2", "Melhores ideias"), Block.of("num"), Block.of("p", "#ideias"))
        },
    )
}
