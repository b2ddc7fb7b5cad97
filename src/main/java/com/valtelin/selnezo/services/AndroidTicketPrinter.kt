/*
 * Prints a queue ticket on a paired Bluetooth printer. It first checks that an adapter exists and
 * is enabled, and on API 31+ that BLUETOOTH_CONNECT is granted. It then finds a bonded device by
 * the name or MAC held in printerName, draws the ticket's labelled fields centred on a fixed-size
 * white bitmap, shows a short toast and hands the image to BluetoothPrintHelper. Each early
 * failure calls onResult(false) and returns without printing; otherwise the helper's result is
 * forwarded to onResult.
 */
package com.valtelin.selnezo.services

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat

class AndroidTicketPrinter(private val context: Context, private val printerName: String) : TicketPrinter {

    override fun printTicket(text: String, onResult: (Boolean) -> Unit) {
        Log.d("AndroidTicketPrinter", "Starting printTicket with printerName: '$printerName'")
        
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter == null) {
            Log.e("AndroidTicketPrinter", "BluetoothAdapter is null")
            onResult(false)
            return
        }
        if (!adapter.isEnabled) {
            Log.e("AndroidTicketPrinter", "Bluetooth is disabled")
            onResult(false)
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                Log.e("AndroidTicketPrinter", "BLUETOOTH_CONNECT permission not granted")
                onResult(false)
                return
            }
        }

        // Mendukung pemisahan "Name \n MAC" pada printerName
        val parts = printerName.split("\n")
        // A printerName such as "Kasir\nAA:BB:CC:DD:EE:FF" yields a name and an address to match;
        // with no newline the address stays empty, so only the name can match.
        val nameExpected = parts.getOrNull(0)?.trim() ?: ""
        val macExpected = parts.getOrNull(1)?.trim() ?: ""

        Log.d("AndroidTicketPrinter", "Searching for device: name='$nameExpected', addr='$macExpected'")

        val pairedDevices = adapter.bondedDevices
        // This takes the first bonded device whose name or address equals an expected value,
        // ignoring case. An empty expected value never matches, so a blank printerName finds no
        // device and ends in onResult(false).
        val device = pairedDevices.find { d ->
            val nameMatches = nameExpected.isNotEmpty() && d.name?.equals(nameExpected, ignoreCase = true) == true
            val macMatches = macExpected.isNotEmpty() && d.address.equals(macExpected, ignoreCase = true)
            nameMatches || macMatches
        }
        
        if (device == null) {
            Log.e("AndroidTicketPrinter", "Device not found in bonded devices. Bonded count: ${adapter.bondedDevices.size}")
            onResult(false)
            return
        }

        Log.d("AndroidTicketPrinter", "Device found: ${device.name} (${device.address}). Rendering bitmap...")

        // --- Rendering Teks Menjadi BITMAP (Gambar) ---
        val bitmap = renderTicketBitmap(text)
        Log.d("AndroidTicketPrinter", "Bitmap rendered: ${bitmap.width}x${bitmap.height}. Sending to helper...")

        // Memberikan notifikasi pengguna langsung
        try {
            // Any exception from showing the toast is swallowed so that printing still goes ahead.
            Toast.makeText(context, "Sedang mencetak...", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // Abaikan error Toast
        }

        // Kirim print image menggunakan BluetoothPrintHelper
        BluetoothPrintHelper.printImage(context, device, bitmap) { success ->
            Log.d("AndroidTicketPrinter", "Print result: $success")
            // The helper's success flag is passed through unchanged, so a print failure after
            // connecting also reaches onResult as false.
            onResult(success)
        }
    }

    private fun renderTicketBitmap(text: String): Bitmap {
        // --- Parsing Layout Text ---
        val lines = text.split("\n").map { it.trim() }.filter { it.isNotEmpty() }
        
        // Each field is the first trimmed line that starts with its label, cut after the first
        // colon. For example, "Waktu: 10:30" gives "10:30" because substringAfter splits only at
        // the first colon. A missing tenant gives an empty string and is not drawn, while the
        // other missing fields print as "-".
        val instansi = lines.find { it.startsWith("Tenant:") }?.substringAfter(":")?.trim() ?: ""
        val nomorSelnezo = lines.find { it.startsWith("No:") }?.substringAfter(":")?.trim() ?: "-"
        val kategori = lines.find { it.startsWith("Kategori:") }?.substringAfter(":")?.trim() ?: "-"
        val waktu = lines.find { it.startsWith("Waktu:") }?.substringAfter(":")?.trim() ?: "-"

        // --- Render canvas Bitmap dengan font tebal (Bold/Typeface Mono) ---
        val width = 384 // Lebar kertas dalam dots
        val height = 280
        
        val canvas = Canvas()
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        canvas.setBitmap(bitmap)

        // Canvas background putih bersih
        canvas.drawColor(Color.WHITE)
        
        // Paint hitam untuk teks
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 26f
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }

        val boldPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 90f // Nomor selnezo diperbesar
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }

        val kategoriPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 34f
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }

        val waktuPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 20f
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL)
            textAlign = Paint.Align.CENTER
        }

        // Baselines traced with a tenant: tenant at 40, y becomes 80 then 140 for the number, 190
        // for the category and 220 for the time. Without a tenant they are 100, 150 and 180.
        var y = 40f

        // 1. Gambar Nama Instansi / Tenant
        if (instansi.isNotEmpty()) {
            // Drawing at x = width / 2 with Align.CENTER centres each line across the 384-dot
            // width.
            canvas.drawText(instansi, width / 2f, y, textPaint)
            y += 40f
        }
        
        y += 60f

        // 2. Gambar Nomor Antrean
        canvas.drawText(nomorSelnezo, width / 2f, y, boldPaint)
        y += 50f

        // 3. Gambar Layanan Kategori
        canvas.drawText(kategori, width / 2f, y, kategoriPaint)
        y += 30f

        // 4. Gambar Waktu Pencetakan
        canvas.drawText(waktu, width / 2f, y, waktuPaint)
        
        return bitmap
    }
}
