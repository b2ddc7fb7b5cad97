/*
 * Tests taking a queue number: tapping a service card sends a take request, shows the number and a
 * category line, and prints a ticket. The first and last tests print through PrinterStandIn and
 * check raw bytes or the print error. The others swap in a MainWindow whose printer only records
 * texts, to check the request body and the ticket text. One test changes the default time zone,
 * which is restored after each test.
 */
package com.valtelin.selnezo

import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.valtelin.selnezo.models.AppSettings
import com.valtelin.selnezo.services.TicketPrinter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import java.util.TimeZone

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp")
class TakeTicketTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Kept so restoreTimeZone can undo TimeZone.setDefault after each test.
     */
    private val timeZone = TimeZone.getDefault()

    @After
    fun restoreTimeZone() = TimeZone.setDefault(timeZone)

    @Test
    fun tapTakesNumberShowsItAndPrintsTheTicket() {
        val printer = PrinterStandIn()
        // The saved printer name is lower case yet still finds the bonded Printer Kiosk.
        launchKiosk(AppSettings(baseUrl = StubServer.url, printerName = "printer kiosk")).use {
            compose.waitForText("Poli Gigi")
            compose.onNodeWithText("Poli Gigi").performClick()
            compose.waitForText("B001")
            // The category line, Kategori then a bullet then dd-MM-yyyy HH:mm, is waited for on
            // its own.
            compose.waitUntil(10_000) { compose.screenTexts().any { it.matches(Regex("Kategori: Gigi • \\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d")) } }
            compose.waitUntil(10_000) { printer.received.size == TICKET_BYTES }
            val bytes = printer.received
            // ESC @ twice, once on connect and once for the ticket, then the GS v 0 header: 48
            // bytes a row and 280 rows, low byte first as 0x18, 0x01; three line feeds end it.
            assertArrayEquals(byteArrayOf(0x1B, 0x40, 0x1B, 0x40, 0x1D, 0x76, 0x30, 0, 48, 0, 0x18, 0x01), bytes.copyOfRange(0, 12))
            assertArrayEquals(byteArrayOf(0x0A, 0x0A, 0x0A), bytes.copyOfRange(bytes.size - 3, bytes.size))
            compose.waitForLoad()
            // A second tap on the same service gives the next number, B002, and printing again
            // must not fail.
            compose.onNodeWithText("Poli Gigi").performClick()
            compose.waitForText("B002")
            compose.onNodeWithText("Gagal mencetak tiket").assertDoesNotExist()
        }
    }

    /** Shows MainWindow with a printer that keeps the ticket texts, against [server]. */
    private fun showKiosk(server: FakeQueueServer, settings: AppSettings, printed: MutableList<String>) {
        val printer = object : TicketPrinter {
            override fun printTicket(text: String, onResult: (Boolean) -> Unit) {
                printed += text
                onResult(true)
            }
        }
        launchKiosk(settings).onActivity { activity ->
            activity.setContent { MainWindow(printer = printer, settings = settings, onSettingsChange = {}) }
        }
        // Tapping the category text Umum takes a number for the only service.
        compose.waitForText("Umum")
        compose.onNodeWithText("Umum").performClick()
    }

    @Test
    fun requestCarriesTheSettingsAndTicketHasNoTenantForAPlainArray() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Jakarta"))
        val printed = mutableListOf<String>()
        val take = """{"nomorAntrean":"A007","kategori":"Umum","waktuAmbilIso":"2026-03-05T01:07:00Z"}"""
        FakeQueueServer("""[{"id":1,"namaLoket":"Loket Satu","kategori":"Umum","prefix":"A","isActive":true}]""", take = take).use { server ->
            showKiosk(server, AppSettings(baseUrl = server.url, kioskId = " ", printerName = "P1", mode = "text", enqueueServerPrint = true), printed)
            compose.waitForText("A007")
            val body = Json.parseToJsonElement(server.takeBodies.single()).jsonObject
            assertEquals(
                mapOf("prefix" to "A", "kategori" to "Umum", "kioskId" to "KIOSK1", "printerName" to "P1", "mode" to "text", "enqueueServerPrint" to "true"),
                body.mapValues { it.value.jsonPrimitive.content })
            // 01:07 UTC shown in Asia/Jakarta, UTC+7, is 08:07; with a plain array there is no
            // tenant line on the ticket.
            compose.onNodeWithText("Kategori: Umum • 05-03-2026 08:07").assertExists()
            assertEquals(listOf("No: A007\nKategori: Umum\nWaktu: 05-03-2026 08:07"), printed)
        }
    }

    @Test
    fun unreadableTimeIsShownRawAndTheTenantIsPrinted() {
        val printed = mutableListOf<String>()
        val lokets = """{"tenantName":"Klinik","lokets":[{"id":1,"namaLoket":"Loket Satu","kategori":"Umum","prefix":"A","isActive":true}]}"""
        FakeQueueServer(lokets, take = """{"nomorAntrean":"A001","kategori":"Umum","waktuAmbilIso":"kemarin"}""").use { server ->
            showKiosk(server, AppSettings(baseUrl = server.url), printed)
            // kemarin cannot be read as a time, so it is shown and printed as given; the tenant
            // from the object reply opens the ticket.
            compose.waitForText("Kategori: Umum • kemarin")
            assertEquals(listOf("Tenant: Klinik\nNo: A001\nKategori: Umum\nWaktu: kemarin"), printed)
        }
    }

    @Test
    fun refusedTakeShowsTheServerErrorAndPrintsNothing() {
        val printed = mutableListOf<String>()
        // This service has no isActive field yet is still listed and can be tapped.
        FakeQueueServer("""[{"id":1,"namaLoket":"Loket Satu","kategori":"Umum","prefix":"A"}]""", takeStatus = 404).use { server ->
            showKiosk(server, AppSettings(baseUrl = server.url), printed)
            compose.waitForText("Gagal terhubung ke server (Error 404)")
            // A refused take prints nothing.
            assertEquals(emptyList<String>(), printed)
        }
    }

    @Test
    fun printerThatIsNotBondedShowsThePrintError() {
        PrinterStandIn()
        launchKiosk(AppSettings(baseUrl = StubServer.url, printerName = "Printer Lain\nAA:BB:CC:DD:EE:FF")).use {
            compose.waitForText("Apotek")
            compose.onNodeWithText("Apotek").performClick()
            compose.waitForText("Gagal mencetak tiket")
            assertTrue(compose.screenTexts().any { it.matches(Regex("C\\d{3}")) })
        }
    }
}
