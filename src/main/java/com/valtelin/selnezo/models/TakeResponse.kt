package com.valtelin.selnezo.models

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so kotlinx.serialization can decode a response that omits any of
 * them.
 */
@Serializable
data class TakeResponse(
    var id: Int = 0,
    var nomorUrut: Int = 0,
    var nomorAntrean: String? = null,
    var kategori: String? = null,
    var prefix: String? = null,
    var waktuAmbil: String? = null,
    // ISO8601 timestamp
    var waktuAmbilIso: String = "",
    // formatted timestamp for display
    var waktuAmbilDisplay: String = "",
    // nested printable payload object (optional)
    var printable: PrintablePayload? = null
)
