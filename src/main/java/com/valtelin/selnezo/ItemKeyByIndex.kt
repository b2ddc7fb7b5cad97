/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.valtelin.selnezo

class ItemKeyByIndex<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any {
        return key(items[i])
    }

}
