/*
 * Serializable response; missing fields decode as a null tenant name and an empty loket list.
 */
package com.valtelin.selnezo.models

import kotlinx.serialization.Serializable

@Serializable
data class LoketsResponse(
    val tenantName: String? = null,
    val lokets: List<MasterLoket> = emptyList()
)
