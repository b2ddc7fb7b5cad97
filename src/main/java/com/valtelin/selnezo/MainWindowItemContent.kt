/*
 * Renders the service card for a grid index and connects its click to taking a queue ticket. A
 * click launches a coroutine that builds a take request from the counter and the settings, then
 * asks the current client for a ticket. It shows the returned number and a formatted time, then
 * sends a text ticket to the printer. Loading, client, last ticket and error values live in
 * MutableState objects owned by the caller, so every write here is visible to the caller.
 */
package com.valtelin.selnezo

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.valtelin.selnezo.models.AppSettings
import com.valtelin.selnezo.models.MasterLoket
import com.valtelin.selnezo.models.TakeRequest
import com.valtelin.selnezo.services.KioskApiClient
import com.valtelin.selnezo.services.TicketPrinter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Instant

class MainWindowItemContent(
    private val items: List<MasterLoket>,
    private val isNarrow: Boolean,
    private val coroutineScope: CoroutineScope,
    private val settings: AppSettings,
    private val printer: TicketPrinter?,
    isLoadingState: MutableState<Boolean>,
    clientState: MutableState<KioskApiClient?>,
    lastTicketNumberState: MutableState<String>,
    lastTicketMetaState: MutableState<String>,
    errorMessageState: MutableState<String?>
) {
    /**
     * These delegates read and write the caller's state objects directly, so a change made here
     * recomposes any other code that reads those states.
     */
    private var isLoading by isLoadingState
    private var client by clientState
    private var lastTicketNumber by lastTicketNumberState
    private var lastTicketMeta by lastTicketMetaState
    private var errorMessage by errorMessageState

    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        i: Int
    ) {
        val loket = items[i]
        // The remembered lambda reads isLoading and client when it runs, not when it is built, so
        // those values need not be remember keys.
        val onClick = remember(coroutineScope, loket, settings, printer) {
            {
                // Ignores clicks while a request is in flight; the flag is set inside the
                // coroutine and cleared in finally.
                if (!isLoading) {
                    coroutineScope.launch {
                        try {
                            isLoading = true
                            // A blank kiosk id falls back to KIOSK1; every other field is copied
                            // from the counter or the settings unchanged.
                            val req = TakeRequest(
                                prefix = loket.prefix,
                                kategori = loket.kategori,
                                kioskId = settings.kioskId.ifBlank { "KIOSK1" },
                                printerName = settings.printerName,
                                mode = settings.mode,
                                enqueueServerPrint = settings.enqueueServerPrint
                            )
                            // If the client is null the whole block is skipped, so nothing is
                            // shown or printed and only the loading flag toggles.
                            client?.take(req)?.let { res ->
                                lastTicketNumber = res.nomorAntrean ?: "-"
                                // Shown as dd-MM-yyyy HH:mm in local time; raw value if it cannot be parsed
                                val waktu = try {
                                    val ld = Instant.parse(res.waktuAmbilIso)
                                        .toLocalDateTime(TimeZone.currentSystemDefault())
                                    // The month ordinal is zero-based, hence the +1; day, month,
                                    // hour and minute are zero-padded, so hour 9 and minute 5
                                    // become 09:05.
                                    ld.day.toString().padStart(2, '0') + "-" +
                                        (ld.month.ordinal + 1).toString().padStart(2, '0') + "-" +
                                        ld.year.toString() + " " +
                                        ld.hour.toString().padStart(2, '0') + ":" +
                                        ld.minute.toString().padStart(2, '0')
                                } catch (_: Exception) {
                                    res.waktuAmbilIso
                                }
                                // The meta line joins the category and the time with a bullet and
                                // is shown next to the ticket number.
                                lastTicketMeta = buildString {
                                    append("Kategori: ")
                                    append(res.kategori)
                                    append(" • ")
                                    append(waktu)
                                }
                                // The tenant line is printed only when the client reports a tenant
                                // name; otherwise the ticket starts with the number.
                                val tenantName = client?.lastTenantName
                                val tenantLine = if (tenantName != null) "Tenant: " + tenantName + "\n" else ""
                                // With no printer, printing is skipped. A failed print only sets
                                // an error message and leaves the shown ticket in place.
                                printer?.printTicket(
                                    buildString {
                                        append(tenantLine)
                                        append("No: ").append(res.nomorAntrean).append("\n")
                                        append("Kategori: ").append(res.kategori).append("\n")
                                        append("Waktu: ").append(waktu)
                                    }
                                ) { ok ->
                                    if (!ok) errorMessage = "Gagal mencetak tiket"
                                }
                            }
                        } catch (e: Exception) {
                            // Exceptions from the request, the printer call or the result handling
                            // end up here; an exception with no message gets a generic text.
                            errorMessage = e.message ?: "Gagal mengambil nomor antrean"
                        } finally {
                            // This runs on success, on failure and when the client is null, so the
                            // card always becomes clickable again.
                            isLoading = false
                        }
                    }
                }
            }
        }
        // isNarrow selects the small card variant.
        ServiceCard(loket = loket, isSmall = isNarrow, onClick = onClick)
    }

}
