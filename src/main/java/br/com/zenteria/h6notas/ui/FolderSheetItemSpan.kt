/*
 * Adapts an item-based span function to the index-based form a lazy grid calls. It passes the span
 * scope through together with items[index].
 */
package br.com.zenteria.h6notas.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class FolderSheetItemSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<String>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan { return span(scope, items[index]) }
}
