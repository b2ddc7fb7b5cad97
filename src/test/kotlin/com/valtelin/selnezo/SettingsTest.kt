/*
 * Tests the settings dialog end to end and the functions behind it: saveSettings, loadPrinters and
 * SettingsService.load. The first two tests drive the real screen through the gear button; the
 * others call the functions directly with their own mutableStateOf values and check what they
 * write back and what is stored.
 */
package com.valtelin.selnezo

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.valtelin.selnezo.models.AppSettings
import com.valtelin.selnezo.services.SettingsService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp")
class SettingsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun openSettings() {
        // The gear is found by its content description, and the dialog counts as open once its
        // title Pengaturan shows.
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.waitForText("Pengaturan")
    }

    @Test
    fun savedSettingsReloadServicesAndGoWithTheNextTicket() {
        val printer = PrinterStandIn()
        val lokets = """{"tenantName":"Kantor Baru","lokets":[{"id":9,"namaLoket":"Loket Baru","kategori":"Baru","prefix":"N","isActive":true}]}"""
        FakeQueueServer(lokets, take = """{"nomorAntrean":"N001","kategori":"Baru","waktuAmbilIso":"2026-01-01T00:00:00Z"}""").use { server ->
            launchKiosk().use {
                compose.waitForText("Klinik Sehat Sentosa")
                openSettings()
                // The Base URL field starts with the saved URL.
                compose.onNodeWithText(StubServer.url).assertExists()
                // Both values are padded with spaces, which must be trimmed on save.
                compose.onNodeWithText("Base URL").performTextReplacement("  ${server.url}  ")
                compose.onNodeWithText("ID Kiosk").performTextReplacement(" KIOSK7 ")
                compose.onNodeWithText("Printer").performClick()
                compose.onNodeWithText("00:11:22:33:44:55").assertExists()
                compose.onNodeWithText("Printer Kiosk").performClick()
                compose.onNodeWithText("Simpan").performClick()
                // Saving closes the dialog and reloads the services from the new server, whose
                // tenant is Kantor Baru.
                compose.waitForText("Kantor Baru")
                compose.onNodeWithText("Pengaturan").assertDoesNotExist()
                val saved = AppSettings(server.url, "KIOSK7", "Printer Kiosk\n00:11:22:33:44:55", "text", false)
                assertEquals(saved, runBlocking { SettingsService.load() })
                compose.onNodeWithText("Loket Baru").performClick()
                compose.waitForText("N001")
                // The one take body must carry the new kiosk ID, and the whole ticket goes to the
                // chosen printer.
                assertEquals("KIOSK7", Regex("\"kioskId\":\"(\\w+)\"").find(server.takeBodies.single())?.groupValues?.get(1))
                compose.waitUntil(10_000) { printer.received.size == TICKET_BYTES }
            }
        }
    }

    @Test
    fun cancelAndCloseKeepTheSettingsAndExitClosesTheActivity() {
        launchKiosk().use { scenario ->
            compose.waitForText("Klinik Sehat Sentosa")
            // Both the Batal button and the Tutup icon close the dialog without saving the edited
            // URL.
            for (dismiss in listOf("Batal", "Tutup")) {
                openSettings()
                compose.onNodeWithText("Base URL").performTextReplacement("http://localhost:1")
                if (dismiss == "Batal") compose.onNodeWithText(dismiss).performClick()
                else compose.onNodeWithContentDescription(dismiss).performClick()
                compose.waitForIdle()
                compose.onNodeWithText("Pengaturan").assertDoesNotExist()
                assertEquals(StubServer.url, runBlocking { SettingsService.load() }.baseUrl)
            }
            openSettings()
            compose.onNodeWithText("Printer").performClick()
            // No PrinterStandIn is made in this test, so no printer is bonded.
            compose.onNodeWithText("Tidak ada printer").assertExists()
            var activity: MainActivity? = null
            // The activity is captured before Keluar is tapped so its finishing state can be
            // checked afterwards.
            scenario.onActivity { activity = it }
            compose.onNodeWithText("Keluar").performClick()
            compose.waitForIdle()
            assertTrue(activity!!.isFinishing)
        }
    }

    @Test
    fun saveSettingsStoresTrimmedValuesNoBlankPrinterAndFixedModes() = runBlocking {
        SettingsService.init(application)
        var passed: AppSettings? = null
        val error = mutableStateOf<String?>(null)
        // saving starts as true so the test shows that saveSettings resets it.
        val saving = mutableStateOf(true)
        saveSettings({ passed = it }, mutableStateOf(" http://server:8080 "), mutableStateOf(" K2 "), mutableStateOf("  "), error, saving)
        // Values are trimmed, a blank printer becomes null, and mode and enqueueServerPrint are
        // saved as text and false.
        val expected = AppSettings("http://server:8080", "K2", null, "text", false)
        assertEquals(expected, passed)
        assertEquals(expected, SettingsService.load())
        assertFalse(saving.value)
        assertNull(error.value)
    }

    @Test
    fun loadSavesTheDefaultsOnFirstStartAndFallsBackOnUnreadableData() = runBlocking {
        SettingsService.init(application)
        // On first start load returns the defaults and also writes them under app_settings;
        // unparsable JSON then falls back to the defaults.
        val prefs = application.getSharedPreferences("settings", Context.MODE_PRIVATE)
        assertEquals(AppSettings(), SettingsService.load())
        assertNotNull(prefs.getString("app_settings", null))
        prefs.edit().putString("app_settings", "{rusak").commit()
        assertEquals(AppSettings(), SettingsService.load())
    }

    @Test
    fun printerListNeedsTheBluetoothPermissionFromAndroid12On() = runBlocking {
        SettingsService.init(application)
        PrinterStandIn()
        val printers = mutableListOf("lama")
        val error = mutableStateOf<String?>(null)
        var asked = 0
        // With the permission the list is replaced: the old entry goes and the bonded printer
        // appears as name, newline, address.
        loadPrinters({ asked++ }, printers, error)
        assertEquals(listOf("Printer Kiosk\n00:11:22:33:44:55"), printers)
        shadowOf(application).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        printers.add("lama")
        // When the permission is denied, loadPrinters sets the error, calls the request function
        // once and leaves the list as it was, so lama stays.
        loadPrinters({ asked++ }, printers, error)
        assertEquals("Bluetooth permission diperlukan untuk melihat printer.", error.value)
        assertEquals(1, asked)
        assertEquals(listOf("Printer Kiosk\n00:11:22:33:44:55", "lama"), printers)
        assertEquals(emptyList<String>(), SettingsService.getBondedPrinters())
        val sdk = Build.VERSION.SDK_INT
        // Below Android 12 no runtime permission is checked: no error, no new request, and the
        // list is reloaded; SDK_INT is restored in finally so later tests are unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        try {
            error.value = null
            loadPrinters({ asked++ }, printers, error)
            assertNull(error.value)
            assertEquals(1, asked)
            assertEquals(listOf("Printer Kiosk\n00:11:22:33:44:55"), printers)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
