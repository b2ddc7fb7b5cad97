/*
 * Replaces the caller's printer list with SettingsService's bonded printers once Bluetooth
 * permission is confirmed; without it, it sets an error and calls the optional permission
 * callback.
 */
package com.valtelin.selnezo

import androidx.compose.runtime.MutableState
import com.valtelin.selnezo.services.SettingsService
import com.valtelin.selnezo.services.ensureBluetoothPermission

internal suspend fun loadPrinters(
    onRequestBluetoothPermission: (() -> Unit)?,
    printerList: MutableList<String>,
    errorMessage: MutableState<String?>
) {
    if (!ensureBluetoothPermission()) {
        errorMessage.value = "Bluetooth permission diperlukan untuk melihat printer."
        onRequestBluetoothPermission?.invoke()
        return
    }
    val printers = SettingsService.getBondedPrinters()
    // Clearing first means the list is replaced rather than appended, so repeated loads add no
    // duplicates.
    printerList.clear()
    printerList.addAll(printers)
}
