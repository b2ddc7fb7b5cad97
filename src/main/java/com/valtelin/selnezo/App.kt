/*
 * Root composable that loads AppSettings on first composition, builds a TicketPrinter from the
 * saved printer name and shows MainWindow inside SelnezoTheme once settings exist. When MainWindow
 * reports a settings change, settings are loaded again and the state is replaced. If the printer
 * name changed, remember rebuilds the printer.
 */
package com.valtelin.selnezo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.valtelin.selnezo.models.AppSettings
import com.valtelin.selnezo.services.SettingsService
import com.valtelin.selnezo.services.TicketPrinter
import com.valtelin.selnezo.ui.SelnezoTheme
import kotlinx.coroutines.launch

// Platform-specific printer factory.
@Composable
fun App(
    printerFactory: (String) -> TicketPrinter,
    onExit: (() -> Unit)? = null,
    onRequestBluetoothPermission: (() -> Unit)? = null,
) {
    // Null means settings are not loaded yet, and nothing is drawn until then.
    var settings by remember { mutableStateOf<AppSettings?>(null) }
    val scope = rememberCoroutineScope()

    fun reloadSettings() {
        // The launch runs in the composition's scope, so a pending load is cancelled if App leaves
        // composition.
        scope.launch { settings = SettingsService.load() }
    }

    LaunchedEffect(Unit) {
        settings = SettingsService.load()
    }

    // Recreate printer when printerName changes after a Settings save
    val printer = remember(settings?.printerName) {
        // Before settings load, the key is null and the factory gets an empty name. A second
        // printer is built once the real name arrives.
        printerFactory(settings?.printerName ?: "")
    }

    if (settings != null) {
        SelnezoTheme {
            MainWindow(
                printer                       = printer,
                settings                      = settings!!,
                onSettingsChange              = { reloadSettings() },
                onExit                        = onExit,
                onRequestBluetoothPermission  = onRequestBluetoothPermission,
            )
        }
    }
}
