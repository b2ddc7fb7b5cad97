/*
 * Sends either text or a bitmap to a Bluetooth printer through a fresh BluetoothPrinter for each
 * call. Once connected, it prints, feeds paper, pauses, then calls finish before reporting the
 * print result. If the connection fails, the callback gets false and nothing is printed.
 */
package com.valtelin.selnezo.services

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.graphics.Bitmap

object BluetoothPrintHelper {

    fun printText(
        context: Context,
        device: BluetoothDevice,
        text: String,
        callback: (Boolean) -> Unit
    ) {
        val printer = BluetoothPrinter(device)

        printer.connectPrinter(context, object : BluetoothPrinter.PrinterConnectListener {
            override fun onConnected() {
                val success = printer.printText(text)
                printer.feedPaper()
                // The sleep blocks the thread running onConnected for 500 ms before finish is
                // called.
                Thread.sleep(500)
                printer.finish()
                callback(success)
            }

            override fun onFailed() {
                callback(false)
            }
        })
    }

    fun printImage(
        context: Context,
        device: BluetoothDevice,
        bitmap: Bitmap,
        callback: (Boolean) -> Unit
    ) {
        val printer = BluetoothPrinter(device)

        printer.connectPrinter(context, object : BluetoothPrinter.PrinterConnectListener {
            override fun onConnected() {
                val success = printer.printImage(bitmap)
                printer.feedPaper()
                // Images wait 2000 ms before finish, four times the pause used for text.
                Thread.sleep(2000)
                printer.finish()
                callback(success)
            }

            override fun onFailed() {
                callback(false)
            }
        })
    }
}
