/*
 * Shows a modal settings dialog where the base URL, kiosk ID and printer choice are edited in
 * local Compose state that is seeded once from initialSettings. On first composition it launches
 * loadPrinters, handing over the printer list and the error holder, and the printer dropdown
 * renders whatever that list holds at each recomposition. Pressing Simpan sets isSaving, which
 * disables both Batal and Simpan, then launches saveSettings with the state holders and the onSave
 * callback. A non-null errorMessage, whether set during loading or saving, raises an alert over
 * the form until it is acknowledged.
 */
package com.valtelin.selnezo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.valtelin.selnezo.models.AppSettings
import kotlinx.coroutines.launch

/**
 * The opt-in is required because ExposedDropdownMenuBox and its menu defaults are marked
 * experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsWindow(
    initialSettings: AppSettings,
    onClose: () -> Unit,
    onSave: (AppSettings) -> Unit,
    onRequestBluetoothPermission: (() -> Unit)? = null,
    onExit: (() -> Unit)? = null
) {
    // Coroutines launched from this scope are cancelled when SettingsWindow leaves composition, so
    // a printer load or save still running at that point is cancelled too; the Simpan click
    // handler is not a composable context, so it needs this scope to launch saveSettings.
    val scope = rememberCoroutineScope()
    // remember has no key, so these fields take their values from initialSettings only on first
    // composition; a different initialSettings passed later does not overwrite what the user has
    // typed.
    val baseUrl = remember { mutableStateOf(initialSettings.baseUrl) }
    val kioskId = remember { mutableStateOf(initialSettings.kioskId) }
    // Holds the full option string as chosen from the menu, not just the name, and a null
    // printerName becomes an empty string so the field starts blank.
    val selectedPrinterName = remember { mutableStateOf(initialSettings.printerName ?: "") }
    // A snapshot list, so entries added by loadPrinters trigger recomposition of the open or
    // next-opened menu.
    val availablePrinters = remember { mutableStateListOf<String>() }
    val printerDropdownExpanded = remember { mutableStateOf(false) }
    // True from the Simpan click onward; this function never sets it back to false, and the holder
    // itself is passed to saveSettings.
    val isSaving = remember { mutableStateOf(false) }
    // Null means no alert; any non-null text shows the error dialog at the bottom of this layout.
    val errorMessage = remember { mutableStateOf<String?>(null) }

    // With Unit as key the effect runs once each time the dialog enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        scope.launch {
            loadPrinters(
                onRequestBluetoothPermission = onRequestBluetoothPermission,
                printerList = availablePrinters,
                errorMessage = errorMessage
            )
        }
    }

    // Tapping outside or pressing back calls onClose directly, with the same effect as the close
    // icon.
    Dialog(onDismissRequest = onClose) {
        Surface(
            modifier = Modifier.width(400.dp),
            shape = MaterialTheme.shapes.large,
            tonalElevation = 8.dp
        ) {
            Box(modifier = Modifier.padding(24.dp)) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(text = "Pengaturan", style = MaterialTheme.typography.headlineSmall)
                        IconButton(onClick = onClose) {
                            Icon(imageVector = Icons.Default.Close, contentDescription = "Tutup")
                        }
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                    OutlinedTextField(
                        value = baseUrl.value,
                        onValueChange = { baseUrl.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Base URL") },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next)
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    OutlinedTextField(
                        value = kioskId.value,
                        onValueChange = { kioskId.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("ID Kiosk") },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next)
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // The menu opens and closes only through printerDropdownExpanded, which the
                    // anchor toggles and a selection or outside tap resets.
                    ExposedDropdownMenuBox(
                        expanded = printerDropdownExpanded.value,
                        onExpandedChange = { printerDropdownExpanded.value = it },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // Printer entries carry the name first, then the address on the next line
                        val displayValue = selectedPrinterName.value.split('\n').firstOrNull() ?: ""
                        // readOnly with an empty onValueChange means the value changes only by
                        // picking a menu item; menuAnchor lets the box place the menu under this
                        // field.
                        OutlinedTextField(
                            value = displayValue,
                            onValueChange = {},
                            modifier = Modifier.fillMaxWidth().menuAnchor(),
                            readOnly = true,
                            label = { Text("Printer") },
                            placeholder = { Text("Pilih printer") },
                            leadingIcon = { Icon(imageVector = Icons.Default.Print, contentDescription = null) },
                            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = printerDropdownExpanded.value) },
                            colors = ExposedDropdownMenuDefaults.outlinedTextFieldColors()
                        )
                        ExposedDropdownMenu(
                            expanded = printerDropdownExpanded.value,
                            onDismissRequest = { printerDropdownExpanded.value = false }
                        ) {
                            // This disabled row also appears while loadPrinters has not yet added
                            // anything, so an empty menu never opens without content.
                            if (availablePrinters.isEmpty()) {
                                DropdownMenuItem(
                                    text = { Text("Tidak ada printer") },
                                    onClick = {},
                                    enabled = false
                                )
                            } else {
                                availablePrinters.forEach { printerOption ->
                                    val parts = printerOption.split('\n', limit = 2)
                                    val optionName = parts.getOrNull(0) ?: "(Tanpa Nama)"
                                    val optionStatus = parts.getOrNull(1) ?: ""

                                    // The icon tint compares the stored selection with this option
                                    // string, so only an exact full-string match, second line
                                    // included, is highlighted.
                                    DropdownMenuItem(
                                        text = {
                                            Column(verticalArrangement = Arrangement.Center) {
                                                Text(
                                                    text = optionName,
                                                    style = MaterialTheme.typography.bodyLarge
                                                )
                                                // A single-line option, or one whose second part is
                                                // blank, shows the name alone.
                                                if (optionStatus.isNotBlank()) {
                                                    Text(
                                                        text = optionStatus,
                                                        style = MaterialTheme.typography.labelSmall,
                                                        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.7f)
                                                    )
                                                }
                                            }
                                        },
                                        onClick = {
                                            selectedPrinterName.value = printerOption
                                            printerDropdownExpanded.value = false
                                        },
                                        leadingIcon = {
                                            Icon(
                                                imageVector = Icons.Default.Print,
                                                contentDescription = null,
                                                tint = if (selectedPrinterName.value == printerOption) MaterialTheme.colorScheme.primary else LocalContentColor.current
                                            )
                                        },
                                        contentPadding = ExposedDropdownMenuDefaults.ItemContentPadding
                                    )
                                }
                            }
                        }
                    }
                    // The bottom row uses SpaceBetween so the exit button sits at the start while
                    // Batal and Simpan stay at the end.
                    Spacer(modifier = Modifier.height(24.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // onExit is optional; without it no exit button is drawn.
                        if (onExit != null) {
                            TextButton(
                                onClick = onExit,
                                colors = ButtonDefaults.textButtonColors(
                                    contentColor = MaterialTheme.colorScheme.error
                                )
                            ) {
                                Icon(
                                    imageVector = Icons.Default.PowerSettingsNew,
                                    contentDescription = "Keluar",
                                    modifier = Modifier.padding(end = 4.dp)
                                )
                                Text("Keluar")
                            }
                        } else {
                            // A 1dp placeholder keeps two children in the SpaceBetween row, so the
                            // Batal and Simpan group still stays at the end instead of moving to
                            // the start.
                            Spacer(modifier = Modifier.width(1.dp))
                        }

                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Disabled while saving so the dialog is not closed through this
                            // button mid-save; the outside-tap dismissal above is not gated this
                            // way.
                            TextButton(
                                onClick = onClose,
                                enabled = !isSaving.value
                            ) {
                                Text("Batal")
                            }
                            Spacer(modifier = Modifier.width(8.dp))
                            // isSaving is set before the coroutine starts, so the button is
                            // disabled on the next frame and repeated taps do not launch several
                            // saves.
                            Button(
                                onClick = {
                                    isSaving.value = true
                                    scope.launch {
                                        // The mutable holders themselves are passed, not their
                                        // current values, so saveSettings reads the latest edits
                                        // and can write errorMessage and isSaving back.
                                        saveSettings(
                                            onSave = onSave,
                                            baseUrl = baseUrl,
                                            kioskId = kioskId,
                                            printerName = selectedPrinterName,
                                            errorMessage = errorMessage,
                                            isSaving = isSaving
                                        )
                                    }
                                },
                                enabled = !isSaving.value
                            ) {
                                Text("Simpan")
                            }
                        }
                    }
                }

                // Drawn inside the Box after the form, so the alert appears over the settings;
                // both the OK button and dismissal clear errorMessage, which hides it.
                if (errorMessage.value != null) {
                    AlertDialog(
                        onDismissRequest = { errorMessage.value = null },
                        confirmButton = {
                            Button(onClick = { errorMessage.value = null }) {
                                Text("OK")
                            }
                        },
                        title = { Text("Kesalahan") },
                        text = { Text(errorMessage.value ?: "") }
                    )
                }
            }
        }
    }
}
