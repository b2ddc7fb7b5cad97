/*
 * Describes the running platform by a single readable name.
 */
package com.valtelin.selnezo

interface Platform {
    val name: String
}
