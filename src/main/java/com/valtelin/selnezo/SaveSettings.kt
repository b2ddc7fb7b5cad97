/*
 * Builds trimmed AppSettings from the form's state, saves them through SettingsService, then
 * passes them to onSave; any exception becomes an error message, and isSaving is always reset.
 */
package com.valtelin.selnezo

import androidx.compose.runtime.MutableState
import com.valtelin.selnezo.models.AppSettings
import com.valtelin.selnezo.services.SettingsService

internal suspend fun saveSettings(
    onSave: (AppSettings) -> Unit,
    baseUrl: MutableState<String>,
    kioskId: MutableState<String>,
    printerName: MutableState<String>,
    errorMessage: MutableState<String?>,
    isSaving: MutableState<Boolean>
) {
    try {
        val settings = AppSettings(
            baseUrl = baseUrl.value.trim(),
            kioskId = kioskId.value.trim(),
            printerName = printerName.value.trim().ifBlank { null },
            mode = "text",
            enqueueServerPrint = false
        )

        SettingsService.save(settings)
        // Runs only after save returns; if save throws, onSave is skipped.
        onSave(settings)
    } catch (e: Exception) {
        errorMessage.value = "Gagal menyimpan pengaturan: ${e.message}"
    } finally {
        isSaving.value = false
    }
}
