/*
 * Serializable, mutable loket record whose defaults let JSON with missing keys still decode.
 */
package com.valtelin.selnezo.models

import kotlinx.serialization.Serializable

@Serializable
data class MasterLoket(
    var id: Int = 0,
    var namaLoket: String = "",
    var kategori: String = "",
    var prefix: String = "",
    var isActive: Boolean = false
)
