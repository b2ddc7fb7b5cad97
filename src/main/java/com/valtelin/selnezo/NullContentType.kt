package com.valtelin.selnezo

/**
 * Returns null for every item, whatever is passed.
 */
object NullContentType : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? {
        return null
    }

}
