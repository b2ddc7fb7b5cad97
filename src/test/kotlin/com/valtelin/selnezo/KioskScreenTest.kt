/*
 * Drives the whole kiosk screen against a server with no services and one that cannot be reached,
 * and checks the texts shown in each case.
 */
package com.valtelin.selnezo

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.valtelin.selnezo.models.AppSettings
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class KioskScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun noServicesShowsTheEmptyText() {
        FakeQueueServer("""{"tenantName":"Kantor Kosong","lokets":[]}""").use { server ->
            launchKiosk(AppSettings(baseUrl = server.url)).use {
                // Waiting for the tenant name first means the reply has arrived; waitForLoad alone
                // could return before any progress indicator showed.
                compose.waitForText("Kantor Kosong")
                compose.waitForLoad()
                compose.onNodeWithText("Tidak ada layanan tersedia").assertExists()
            }
        }
    }

    @Test
    fun unreachableServerShowsTheLoadErrorDialog() {
        // Nothing listens on port 1, so the load fails and the tenant placeholder stays.
        launchKiosk(AppSettings(baseUrl = "http://localhost:1")).use {
            compose.waitForText("Gagal memuat data layanan, mohon periksa URL")
            compose.onNodeWithText("Nama Tenant Tidak Diketahui").assertExists()
        }
    }
}
