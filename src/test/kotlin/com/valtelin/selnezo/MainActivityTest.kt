package com.valtelin.selnezo

import android.Manifest
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun grantedPermissionShowsKioskWithServerServices() {
        launchKiosk().use {
            compose.waitForText("Klinik Sehat Sentosa")
            compose.onNodeWithText("KIOSK ANTREAN").assertExists()
            compose.onNodeWithText("Pendaftaran Umum").assertExists()
            compose.onNodeWithText("Poli Gigi").assertExists()
            compose.onNodeWithText("Laboratorium").assertDoesNotExist()
        }
    }

    @Test
    fun withoutPermissionAsksForItAndShowsNothing() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { activity ->
                val request = shadowOf(activity).lastRequestedPermission
                assertEquals(listOf(Manifest.permission.BLUETOOTH_CONNECT), request.requestedPermissions.toList())
                assertEquals(0, activity.findViewById<ViewGroup>(android.R.id.content)!!.childCount)
            }
        }
    }

    @Test
    fun greetingNamesTheSdk() {
        assertEquals("Hello, Android 35!", Greeting().greet())
    }
}
