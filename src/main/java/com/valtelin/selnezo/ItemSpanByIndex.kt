/*
 * Turns a per-item grid span function into a lookup by list index, passing the span scope through
 * as the receiver of that function.
 */
package com.valtelin.selnezo

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ItemSpanByIndex<T>(
    private val span: LazyGridItemSpanScope.(T) -> GridItemSpan,
    private val items: List<T>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        i: Int
    ): GridItemSpan {
        return span(scope, items[i])
    }

}
