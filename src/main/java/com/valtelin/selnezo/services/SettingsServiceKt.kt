@file:JvmName("SettingsServiceKt")

package com.valtelin.selnezo.services

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.core.content.ContextCompat

internal suspend fun ensureBluetoothPermission(): Boolean {
    // SettingsService.context is private, so it is read via reflection
    val ctx = try {
        val field = SettingsService::class.java.getDeclaredField("context")
        field.isAccessible = true
        field.get(null) as? Context
    } catch (e: Exception) { null }
    if (ctx == null) return false
    // BLUETOOTH_CONNECT exists from Android 12 (S) on; older versions need no grant.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT) ==
        android.content.pm.PackageManager.PERMISSION_GRANTED
}
