/*
 * Serializable print payload: mode defaults to text, while text and data are optional.
 */
package com.valtelin.selnezo.models

import kotlinx.serialization.Serializable

@Serializable
data class PrintablePayload(
    var mode: String = "text",
    var text: String? = null,
    var data: String? = null
)
