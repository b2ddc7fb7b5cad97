/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package com.valtelin.selnezo

class ItemContentTypeByIndex<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }

}
