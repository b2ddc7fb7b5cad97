/*
 * Drives a printer that takes ESC and GS byte commands over a Bluetooth RFCOMM socket.
 * connectPrinter opens the socket on a background thread, stores it and its output stream in two
 * shared fields, and reports through PrinterConnectListener. The print, alignment and formatting
 * methods all write to that same stream, so they do nothing useful until onConnected has fired.
 * finish closes the stream and socket and clears the socket field. Text passes through an
 * accent-flattening step before UTF-8 encoding, and bitmaps become a one-bit raster command in
 * decodeBitmap.
 */
package com.valtelin.selnezo.services

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import java.io.IOException
import java.io.OutputStream
import java.util.UUID

class BluetoothPrinter(private val printer: BluetoothDevice) {

    private var btSocket: BluetoothSocket? = null
    private var btOutputStream: OutputStream? = null

    /**
     * Both callbacks run on the worker thread started by connectPrinter, not on the caller's
     * thread.
     */
    interface PrinterConnectListener {
        @Throws(InterruptedException::class)
        fun onConnected()
        fun onFailed()
    }

    fun connectPrinter(context: Context, listener: PrinterConnectListener) {
        Thread {
            val sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
            var socket: BluetoothSocket? = null
            var success = false
            
            // 1. Build a list of all UUIDs we want to try: advertised ones first, then the standard SPP one
            val socketFactories = mutableListOf<() -> BluetoothSocket>()
            // Before API 31 the permission is treated as granted. Without it, advertised UUIDs are
            // not read, and only the two SPP fallbacks are tried.
            val hasConnectPerm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
            } else true

            if (hasConnectPerm) {
                // The returned array may be null, for example when no service UUIDs are cached, so
                // that case also leaves only the fallbacks.
                val cache = printer.uuids
                if (cache != null) {
                    for (p in cache) {
                        // Each advertised UUID adds a secure then an insecure attempt. Two
                        // advertised UUIDs plus the fallbacks give six attempts, tried in that
                        // order.
                        socketFactories.add { printer.createRfcommSocketToServiceRecord(p.uuid) }
                        socketFactories.add { printer.createInsecureRfcommSocketToServiceRecord(p.uuid) }
                    }
                }
            }
            
            // Add standard fallback
            socketFactories.add { printer.createRfcommSocketToServiceRecord(sppUuid) }
            socketFactories.add { printer.createInsecureRfcommSocketToServiceRecord(sppUuid) }

            // 2. Try each UUID and sequentially attempt connection
            for (factory in socketFactories) {
                // Reset each round so a factory that throws does not leave the previous, already
                // closed socket in place to be closed again or reported as connected.
                socket = null
                try {
                    socket = factory()
                    // The first attempt whose connect returns without an exception wins, and the
                    // loop stops there.
                    socket?.connect()
                    success = true
                    break
                } catch (e: Exception) {
                    Log.w("BluetoothPrinter", "Connection attempt failed: ${e.message}")
                    try {
                        socket?.close()
                    } catch (ignore: Exception) {}
                }
            }
            
            // 3. If connection successful, retrieve streams
            if (success && socket != null) {
                try {
                    // The socket is stored before the stream is fetched so that finish() in the
                    // catch below can close it if getOutputStream or the init write fails.
                    btSocket = socket
                    Thread.sleep(200)
                    btOutputStream = socket.getOutputStream()
                    
                    // Send Initialize printer command (ESC @ - 0x1B, 0x40)
                    val esc = byteArrayOf(27, 64)
                    btOutputStream?.write(esc)
                    btOutputStream?.flush()
                    
                    listener.onConnected()
                } catch (e: Exception) {
                    Log.e("BluetoothPrinter", "Failed to get output stream", e)
                    finish()
                    listener.onFailed()
                }
            } else {
                listener.onFailed()
            }
        }.start()
    }

    fun isConnected(): Boolean {
        // Returns false when no socket has been stored, and also after finish() has cleared it.
        return btSocket?.isConnected == true
    }

    fun getSocket(): BluetoothSocket? = btSocket

    fun getDevice(): BluetoothDevice = printer

    fun finish() {
        if (btSocket != null) {
            try {
                // The stream is closed before the socket. btOutputStream is not cleared here, only
                // btSocket.
                btOutputStream?.close()
                btSocket?.close()
            } catch (e: IOException) {
                Log.e("BluetoothPrinter", "Error closing socket", e)
            }
            btSocket = null
        }
    }

    fun printText(text: String): Boolean {
        return try {
            // Letters listed in encodeNonAscii become ASCII. Others, such as 'ö', stay and are
            // sent as two UTF-8 bytes. A null stream skips the write and still yields true, and
            // only IOException is caught.
            val encoded = encodeNonAscii(text).toByteArray(Charsets.UTF_8)
            btOutputStream?.write(encoded)
            true
        } catch (e: IOException) {
            Log.e("BluetoothPrinter", "Error printing text", e)
            false
        }
    }

    fun printUnicode(data: ByteArray): Boolean {
        return try {
            // Returns false when there is no stream. Otherwise it writes in 1024-byte slices with
            // a 10 ms pause after each, so 2500 bytes go out as 1024, 1024 and 452.
            btOutputStream?.let { os ->
                val chunkSize = 1024
                var offset = 0
                while (offset < data.size) {
                    val length = minOf(chunkSize, data.size - offset)
                    os.write(data, offset, length)
                    offset += length
                    Thread.sleep(10)
                }
                os.flush()
                true
            } ?: false
        } catch (e: Exception) {
            Log.e("BluetoothPrinter", "Error printing unicode", e)
            false
        }
    }

    fun printLine(): Boolean {
        return printText("--------------------------------")
    }

    fun printDoubleLine(): Boolean {
        return printText("================================")
    }

    fun addNewLine(): Boolean {
        return printUnicode(NEW_LINE)
    }

    /**
     * Counts only the feeds that returned true. A count of zero or less returns 0 without writing.
     */
    fun addNewLines(count: Int): Int {
        var successCount = 0
        for (i in 0 until count) {
            if (addNewLine()) successCount++
        }
        return successCount
    }

    /**
     * The declared exception comes from the 100 ms pause. Sleeps inside printUnicode are caught
     * there instead.
     */
    @Throws(InterruptedException::class)
    fun printImage(bitmap: Bitmap): Boolean {
        printUnicode(byteArrayOf(27, 64)) // Initialize
        Thread.sleep(100)
        val imageData = decodeBitmap(bitmap)
        // The result reflects only the raster write, not the init command or the trailing line
        // feed.
        val success = printUnicode(imageData)
        addNewLines(1)
        return success
    }

    /**
     * Values other than the three ALIGN_ constants fall back to left alignment. The constants only
     * select a sequence and are never sent.
     */
    fun setAlign(alignType: Int) {
        val data = when (alignType) {
            ALIGN_CENTER -> ESC_ALIGN_CENTER
            ALIGN_RIGHT -> ESC_ALIGN_RIGHT
            ALIGN_LEFT -> ESC_ALIGN_LEFT
            else -> ESC_ALIGN_LEFT
        }
        try {
            btOutputStream?.write(data)
        } catch (e: IOException) {
            Log.e("BluetoothPrinter", "Error setting alignment", e)
        }
    }

    fun setLineSpacing(lineSpacing: Int) {
        // toByte keeps the low eight bits, so 300 is sent as 44.
        printUnicode(byteArrayOf(27, 51, lineSpacing.toByte()))
    }

    fun setBold(bold: Boolean) {
        printUnicode(byteArrayOf(27, 69, if (bold) 1 else 0))
    }

    fun feedPaper() {
        for (i in 0 until 2) addNewLine()
    }

    companion object {
        /**
         * These selectors for setAlign are distinct from the byte sequences actually written.
         */
        const val ALIGN_CENTER = 100
        const val ALIGN_RIGHT = 101
        const val ALIGN_LEFT = 102

        private val NEW_LINE = byteArrayOf(0x0A)
        private val ESC_ALIGN_CENTER = byteArrayOf(0x1B, 'a'.code.toByte(), 0x01)
        private val ESC_ALIGN_RIGHT = byteArrayOf(0x1B, 'a'.code.toByte(), 0x02)
        private val ESC_ALIGN_LEFT = byteArrayOf(0x1B, 'a'.code.toByte(), 0x00)

        // Replaces accented letters with their plain ASCII counterparts
        private fun encodeNonAscii(text: String): String {
            return text
                .replace('á', 'a').replace('č', 'c').replace('ď', 'd').replace('é', 'e')
                .replace('ě', 'e').replace('í', 'i').replace('ň', 'n').replace('ó', 'o')
                .replace('ř', 'r').replace('š', 's').replace('ť', 't').replace('ú', 'u')
                .replace('ů', 'u').replace('ý', 'y').replace('ž', 'z')
                .replace('Á', 'A').replace('Č', 'C').replace('Ď', 'D').replace('É', 'E')
                .replace('Ě', 'E').replace('Í', 'I').replace('Ň', 'N').replace('Ó', 'O')
                .replace('Ř', 'R').replace('Š', 'S').replace('Ť', 'T').replace('Ú', 'U')
                .replace('Ů', 'U').replace('Ý', 'Y').replace('Ž', 'Z')
        }

        fun decodeBitmap(bmp: Bitmap): ByteArray {
            val bmWidth = bmp.width
            val bmHeight = bmp.height
            // Each row is rounded up to whole bytes, so a 384-pixel row uses 48 bytes and a
            // 385-pixel row uses 49.
            val width = (bmWidth + 7) / 8
            val imageData = ByteArray(width * bmHeight)

            for (y in 0 until bmHeight) {
                for (x in 0 until bmWidth) {
                    val pixel = bmp.getPixel(x, y)
                    // A pixel counts as black if any one channel is below 160, so pure red (255,
                    // 0, 0) prints black because its green is 0. Alpha is ignored.
                    val isBlack = (
                        (pixel shr 16 and 0xFF) < 160 ||
                        (pixel shr 8 and 0xFF) < 160 ||
                        (pixel and 0xFF) < 160
                    )
                    if (isBlack) {
                        val byteIndex = y * width + x / 8
                        // The leftmost pixel takes the high bit. Pixel x = 10 lands in byte 1 of
                        // its row at bit 5.
                        val bitIndex = 7 - x % 8
                        imageData[byteIndex] = (imageData[byteIndex].toInt() or (1 shl bitIndex)).toByte()
                    }
                }
            }

            // GS v 0 raster bit image header: mode, width in bytes, height in dots
            val header = byteArrayOf(
                0x1D, 0x76, 0x30, 0x00,
                (width % 256).toByte(),
                (width / 256).toByte(),
                (bmHeight % 256).toByte(),
                (bmHeight / 256).toByte()
            )

            val result = ByteArray(header.size + imageData.size)
            System.arraycopy(header, 0, result, 0, header.size)
            System.arraycopy(imageData, 0, result, header.size, imageData.size)
            return result
        }
    }
}
