package com.valtelin.selnezo

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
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
 * and the texts on the screen once it has loaded. -Dkiosk.tap=<text> taps that card as a visitor
 * would, and the screen and the printer's bytes are shown again.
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
            val tap = System.getProperty("kiosk.tap") ?: return
            compose.onNodeWithText(tap).performClick()
            compose.waitForLoad()
            Thread.sleep(3000)
            compose.waitForIdle()
            println("--- after tapping $tap ---\n" + compose.screenTexts().joinToString("\n"))
            println("--- printer '${printer.name}' received ${printer.received.size} bytes ---")
        }
    }
}
