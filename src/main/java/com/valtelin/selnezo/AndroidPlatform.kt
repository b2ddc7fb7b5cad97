/*
 * Supplies the Android Platform, naming it by the device's SDK level.
 */
package com.valtelin.selnezo

import android.os.Build

internal class AndroidPlatform : Platform {
    override val name: String = "Android ${Build.VERSION.SDK_INT}"
}
