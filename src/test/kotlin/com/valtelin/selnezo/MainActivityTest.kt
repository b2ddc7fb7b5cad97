/*
 * Launches MainActivity with the stub server and checks the start screen: tenant, title, service
 * cards, clock and date. It also checks that the kiosk asks for BLUETOOTH_CONNECT when it is
 * missing and still loads after a denial. A last test checks Greeting's text.
 */
package com.valtelin.selnezo

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.valtelin.selnezo.models.AppSettings
import com.valtelin.selnezo.services.SettingsService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    @Config(qualifiers = "w1280dp-h800dp")
    fun grantedPermissionShowsKioskWithServerServicesClockAndDate() {
        launchKiosk().use {
            compose.waitForText("Klinik Sehat Sentosa")
            compose.onNodeWithText("KIOSK ANTREAN").assertExists()
            for (text in listOf("A", "Pendaftaran Umum", "Umum", "B", "Poli Gigi", "Gigi", "C", "Apotek", "Farmasi")) {
                compose.onNodeWithText(text).assertExists()
            }
            compose.onNodeWithText("Laboratorium").assertDoesNotExist()
            // now is taken before the screen texts are read; the clock is compared as HH:mm and
            // the date in the Indonesian locale as weekday, day, full month name and year.
            val now = LocalDateTime.now()
            val texts = compose.screenTexts()
            // The screen texts are the failure message, so a mismatch shows what was on screen.
            assertTrue(texts.toString(), now.format(DateTimeFormatter.ofPattern("HH:mm")) in texts)
            assertTrue(texts.toString(), now.format(DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", Locale("id"))) in texts)
        }
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp")
    fun withoutPermissionAsksForItAndADenialStillShowsTheKiosk() {
        // Settings are saved without launchKiosk, so BLUETOOTH_CONNECT is not granted and the
        // activity must ask for it.
        SettingsService.init(application)
        runBlocking { SettingsService.save(AppSettings(baseUrl = StubServer.url)) }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { activity ->
                val request = shadowOf(activity).lastRequestedPermission
                assertEquals(listOf(Manifest.permission.BLUETOOTH_CONNECT), request.requestedPermissions.toList())
                // The denial is delivered straight to the activity's callback; the services must
                // load all the same.
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            }
            compose.waitForText("Klinik Sehat Sentosa")
            compose.onNodeWithText("Poli Gigi").assertExists()
        }
    }

    @Test
    fun greetingNamesTheSdk() {
        // The expected greeting carries the SDK level the test runs at.
        assertEquals("Hello, Android 35!", Greeting().greet())
    }
}
