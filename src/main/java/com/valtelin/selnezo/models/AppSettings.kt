/*
 * Serializable settings record whose defaults fill fields left out when it is built or decoded.
 */
package com.valtelin.selnezo.models

import kotlinx.serialization.Serializable

@Serializable
data class AppSettings(
    var baseUrl: String = "https://queue-server.example",
    var kioskId: String = "KIOSK1",
    var printerName: String? = null,
    var mode: String = "text",
    var enqueueServerPrint: Boolean = true
)
