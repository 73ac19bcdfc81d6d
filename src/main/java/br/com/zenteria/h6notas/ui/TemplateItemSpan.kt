package br.com.zenteria.h6notas.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Grid span of the template item at a given position, computed by [span]. */
class TemplateItemSpan(
    private val span: LazyGridItemSpanScope.(Template) -> GridItemSpan,
    private val items: List<Template>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The grid's scope is passed as the receiver of span, so span can read values such as
     * maxLineSpan.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
