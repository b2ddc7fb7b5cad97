/*
 * Returns a new AndroidPlatform instance as the Platform on each call.
 */
package com.valtelin.selnezo

fun getPlatform(): Platform = AndroidPlatform()
