/*
 * Content-type function that gives every item the same null type.
 */
package com.valtelin.selnezo

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }

}
