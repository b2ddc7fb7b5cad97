package com.valtelin.selnezo

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.valtelin.selnezo.models.AppSettings
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * Starts the kiosk under Robolectric, playing the host's part (not a test; run by name, see
 * README.md): a kiosk-sized screen, the printer's stand-in bonded, BLUETOOTH_CONNECT granted as a
 * user's "Allow" would, settings saved with -Dkiosk.baseUrl and that printer, then MainActivity,
 * and the texts on the screen once it has loaded. -Dkiosk.tap=<text>[,<text>...] taps each node
 * with that text or description in turn (a service card, "Settings" for the gear, a button of the
 * dialog) and shows the screen after each; then the printer's byte count.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp")
class KioskLauncher {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val printer = PrinterStandIn()
        val settings = AppSettings(baseUrl = System.getProperty("kiosk.baseUrl") ?: "http://localhost:8080", printerName = printer.name)
        launchKiosk(settings).use {
            compose.waitForLoad()
            println("--- kiosk screen ---\n" + compose.screenTexts().joinToString("\n"))
            for (tap in System.getProperty("kiosk.tap", "").split(',').filter { it.isNotBlank() }) {
                compose.onNode(hasText(tap) or hasContentDescription(tap)).performClick()
                compose.waitForLoad()
                Thread.sleep(3000)
                compose.waitForIdle()
                println("--- after tapping $tap ---\n" + compose.screenTexts().joinToString("\n"))
            }
            println("--- printer '${printer.name}' received ${printer.received.size} bytes ---")
        }
    }
}
