/*
 * Process-wide store that keeps AppSettings as one JSON string in private SharedPreferences, plus
 * a lister of paired Bluetooth devices. init must be called first, since load, save and
 * getBondedPrinters all read the lateinit context. ensureBluetoothPermission reads that same
 * context and returns false while it is unset.
 */
@file:JvmName("SettingsServiceKt")

package com.valtelin.selnezo.services

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import com.valtelin.selnezo.models.AppSettings
import kotlinx.serialization.json.Json

object SettingsService {
    private lateinit var context: Context
    private const val prefsName = "settings"
    private const val key = "app_settings"
    private val json = Json { prettyPrint = true; ignoreUnknownKeys = true }

    fun init(context: Context) {
        // Storing applicationContext keeps the singleton tied to the application rather than to
        // the caller.
        this.context = context.applicationContext
    }

    private fun getPrefs() = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    suspend fun load(): AppSettings {
        val data = getPrefs().getString(key, null)
        // Missing or blank data yields defaults that are written back. Unparseable data yields
        // defaults that are not saved, so the stored text stays until the next save.
        return if (data.isNullOrBlank()) {
            AppSettings().also { save(it) }
        } else try {
            json.decodeFromString<AppSettings>(data)
        } catch (e: Exception) {
            AppSettings()
        }
    }

    suspend fun save(settings: AppSettings) {
        // apply() queues the write asynchronously, so this returns before the data reaches disk.
        getPrefs().edit().putString(key, json.encodeToString(AppSettings.serializer(), settings)).apply()
    }

    suspend fun getBondedPrinters(): List<String> {
        // A device with no Bluetooth adapter gets an empty list.
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return emptyList()
        return try {
            // BLUETOOTH_CONNECT exists from Android 12 (S) on; older versions need no grant.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(
                    context, Manifest.permission.BLUETOOTH_CONNECT
                ) != android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
                Log.w("SettingsService", "BLUETOOTH_CONNECT permission not granted")
                return emptyList()
            }

            // Each entry is the name, or "(no name)", followed by a newline and the MAC address,
            // sorted as whole strings, which orders by name first.
            val bonded = adapter.bondedDevices
            Log.d("SettingsService", "Bonded devices count: ${bonded.size}")
            bonded.forEach { d ->
                Log.d("SettingsService", "Device: name=${d.name}, address=${d.address}, type=${d.type}, class=${d.bluetoothClass}")
            }

            // Accept all device types
            // Include MAC address in the display string
            bonded.map { "${it.name ?: "(no name)"}\n${it.address}" }.sorted()
        } catch (e: SecurityException) {
            Log.e("SettingsService", "SecurityException: ${e.message}")
            emptyList()
        }
    }
}

internal suspend fun ensureBluetoothPermission(): Boolean {
    // SettingsService.context is private, so it is read via reflection
    val ctx = try {
        val field = SettingsService::class.java.getDeclaredField("context")
        field.isAccessible = true
        // get(null) works because the object's property lives in a static field. Before init that
        // field holds null, so the function returns false.
        field.get(null) as? Context
    } catch (e: Exception) { null }
    if (ctx == null) return false
    // BLUETOOTH_CONNECT exists from Android 12 (S) on; older versions need no grant.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT) ==
        android.content.pm.PackageManager.PERMISSION_GRANTED
}
