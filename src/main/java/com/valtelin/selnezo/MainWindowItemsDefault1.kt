package com.valtelin.selnezo

/**
 * Returns null for every item, whatever is passed.
 */
object MainWindowItemsDefault1 : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? {
        return null
    }

}
