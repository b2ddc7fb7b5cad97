package com.valtelin.selnezo

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.valtelin.selnezo.services.AndroidTicketPrinter
import com.valtelin.selnezo.services.SettingsService
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private lateinit var requestPermissionLauncher: ActivityResultLauncher<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        SettingsService.init(applicationContext)

        // Registration has to happen here, before the activity is started, because registering
        // later throws. A grant shows a fresh UI; a denial keeps the one shown at the start.
        requestPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted ->
            if (isGranted) {
                launchMainWindow()
            }
        }

        // Android 12+ needs the runtime Bluetooth connect permission for the printer
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Manifest.permission.BLUETOOTH_CONNECT
        } else null

        // Below Android 12 the permission stays null and the window opens without asking. Without
        // the permission the window opens too, and App asks again where it needs the printer.
        if (permission != null && ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            requestPermissionLauncher.launch(permission)
        }
        launchMainWindow()
    }

    private fun launchMainWindow() {
        // setContent must run on the main thread, and MainScope dispatches there.
        MainScope().launch {
            setContent {
                App(
                    printerFactory = { deviceName: String ->
                        AndroidTicketPrinter(
                            applicationContext,
                            deviceName
                        )
                    },
                    onExit = { finish() },
                    onRequestBluetoothPermission = {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // A grant from this request runs launchMainWindow again, which
                            // replaces the current content with a fresh App.
                            requestPermissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
                        }
                    }
                )
            }
        }
    }
}
