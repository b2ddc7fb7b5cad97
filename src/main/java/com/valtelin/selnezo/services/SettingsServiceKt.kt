@file:JvmName("SettingsServiceKt")

package com.valtelin.selnezo.services

import android.Manifest
import android.content.Context
import androidx.core.content.ContextCompat

internal suspend fun ensureBluetoothPermission(): Boolean {
    // SettingsService.context is private, so it is read via reflection
    val ctx = try {
        val field = SettingsService::class.java.getDeclaredField("context")
        field.isAccessible = true
        val value = field.get(null)
        value as? Context
    } catch (e: Exception) { null }
    if (ctx == null) return false
    return ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT) ==
        android.content.pm.PackageManager.PERMISSION_GRANTED
}
