/*
 * Serializable request in which every field is nullable except enqueueServerPrint.
 */
package com.valtelin.selnezo.models

import kotlinx.serialization.Serializable

@Serializable
data class TakeRequest(
    var prefix: String? = null,
    var kategori: String? = null,
    var kioskId: String? = null,
    var printerName: String? = null,
    var mode: String? = null,
    var data: String? = null,
    var enqueueServerPrint: Boolean = false
)
