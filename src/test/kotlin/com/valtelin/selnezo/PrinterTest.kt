/*
 * Exercises Bluetooth printing against PrinterStandIn, which collects every byte the app writes to
 * its socket. AndroidTicketPrinter covers printer lookup and the failure cases,
 * BluetoothPrintHelper plain text, BluetoothPrinter single ESC/POS commands, and decodeBitmap the
 * GS v 0 raster packing. Ticket sizes are compared with TICKET_BYTES, so a change to the ticket's
 * size must be reflected there.
 */
package com.valtelin.selnezo

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Color
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.valtelin.selnezo.services.AndroidTicketPrinter
import com.valtelin.selnezo.services.BluetoothPrintHelper
import com.valtelin.selnezo.services.BluetoothPrinter
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(AndroidJUnit4::class)
class PrinterTest {
    /**
     * printTicket returns before printing ends, so whilePrinting runs alongside the connection;
     * the result stays null if no callback comes within ten seconds.
     */
    private fun printTicket(printerName: String, whilePrinting: () -> Unit = {}): Boolean? {
        var result: Boolean? = null
        val done = CountDownLatch(1)
        AndroidTicketPrinter(application, printerName).printTicket("No: A001") { result = it; done.countDown() }
        whilePrinting()
        done.await(10, TimeUnit.SECONDS)
        return result
    }

    private fun waitForBytes(printer: PrinterStandIn, count: Int): ByteArray {
        val end = System.currentTimeMillis() + 10_000
        // Polls until count bytes arrive or ten seconds pass and returns what came either way, so
        // a short read fails at the assertion with the real size.
        while (printer.received.size < count && System.currentTimeMillis() < end) Thread.sleep(20)
        return printer.received
    }

    @Test
    fun ticketPrinterFindsTheBondedPrinterByNameOrByAddress() {
        val printer = PrinterStandIn()
        // The name matches regardless of case, and the name-newline-address form is found by its
        // address though the name differs; each ticket adds TICKET_BYTES.
        assertEquals(true, printTicket("PRINTER KIOSK"))
        assertEquals(true, printTicket("Nama Lama\n00:11:22:33:44:55"))
        assertEquals(2 * TICKET_BYTES, waitForBytes(printer, 2 * TICKET_BYTES).size)
    }

    @Test
    fun ticketPrinterFailsWithoutBluetoothPermissionPrinterOrConnection() {
        val printer = PrinterStandIn()
        assertEquals(false, printTicket("Printer Lain"))
        assertEquals(false, printTicket(""))
        shadowOf(application).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        assertEquals(false, printTicket("Printer Kiosk"))
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(printer.adapter).setEnabled(false)
        assertEquals(false, printTicket("Printer Kiosk"))
        // Robolectric's socket fails a connect only once closed, and the fallback (insecure)
        // socket only with Bluetooth off: the link drops while the printer is being connected.
        shadowOf(printer.adapter).setEnabled(true)
        val socket = printer.socket
        // blockConnect keeps the app inside connect() until the socket is closed in whilePrinting.
        shadowOf(socket).blockConnect()
        assertEquals(false, printTicket("Printer Kiosk") {
            // The stand-in hands out a new socket once the app has taken this one into connect().
            val end = System.currentTimeMillis() + 10_000
            while (printer.socket === socket && System.currentTimeMillis() < end) Thread.sleep(5)
            shadowOf(printer.adapter).setEnabled(false)
            shadowOf(socket).setConnectException(IOException("tidak terhubung"))
            socket.close()
        })
    }

    @Test
    fun printTextFoldsAccentsToAsciiAndFeedsThePaper() {
        val printer = PrinterStandIn()
        var result: Boolean? = null
        BluetoothPrintHelper.printText(application, printer.device, "Příliš žluťoučký kůň ÚPĚL ó ñ") { result = it }
        // Accented letters and ó are folded to plain ASCII while ñ is expected unchanged as its
        // UTF-8 bytes; ESC @ comes first and two line feeds last.
        val expected = byteArrayOf(0x1B, 0x40) + "Prilis zlutoucky kun UPEL o ñ".toByteArray() + byteArrayOf(0x0A, 0x0A)
        assertArrayEquals(expected, waitForBytes(printer, expected.size))
        // The callback is only checked after a pause, as the bytes can all arrive before it runs.
        Thread.sleep(700)
        assertEquals(true, result)
    }

    @Test
    fun printerCallsSendTheirEscPosBytes() {
        val standIn = PrinterStandIn()
        val printer = BluetoothPrinter(standIn.device)
        val done = CountDownLatch(1)
        printer.connectPrinter(application, object : BluetoothPrinter.PrinterConnectListener {
            override fun onConnected() {
                printer.setAlign(BluetoothPrinter.ALIGN_CENTER)
                printer.setAlign(BluetoothPrinter.ALIGN_RIGHT)
                printer.setAlign(7)
                printer.setBold(true)
                printer.setBold(false)
                printer.setLineSpacing(256 + 30)
                printer.printLine()
                printer.printDoubleLine()
                assertEquals(0, printer.addNewLines(0))
                assertEquals(2, printer.addNewLines(2))
                done.countDown()
            }

            override fun onFailed() = Unit
        })
        assertEquals(true, done.await(10, TimeUnit.SECONDS))
        // ESC @ from the connect, ESC a 1, 2 and 0 (setAlign(7) falls back to 0), ESC E 1 and 0,
        // ESC 3 30 (286 keeps only its low byte), 32 dashes, 32 equals signs and two feeds;
        // addNewLines(0) sends nothing.
        val expected = byteArrayOf(0x1B, 0x40, 0x1B, 0x61, 1, 0x1B, 0x61, 2, 0x1B, 0x61, 0, 0x1B, 0x45, 1, 0x1B, 0x45, 0, 0x1B, 0x33, 30) +
            "-".repeat(32).toByteArray() + "=".repeat(32).toByteArray() + byteArrayOf(0x0A, 0x0A)
        assertArrayEquals(expected, waitForBytes(standIn, expected.size))
    }

    @Test
    fun decodeBitmapPacksDarkPixelsMostSignificantBitFirst() {
        val bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888)
        for (x in 0 until 10) for (y in 0 until 2) bitmap.setPixel(x, y, Color.WHITE)
        // Each 10-pixel row takes two bytes: black at x 0 and (100, 200, 200) at x 9 count as
        // dark, giving 0x80 and 0x40; in row 1 the 170 grey counts as light and red at x 2 as
        // dark, giving 0x20 and 0.
        bitmap.setPixel(0, 0, Color.BLACK)
        bitmap.setPixel(9, 0, Color.rgb(100, 200, 200))
        bitmap.setPixel(1, 1, Color.rgb(170, 170, 170))
        bitmap.setPixel(2, 1, Color.RED)
        assertArrayEquals(byteArrayOf(0x1D, 0x76, 0x30, 0, 2, 0, 2, 0, 0x80.toByte(), 0x40, 0x20, 0), BluetoothPrinter.decodeBitmap(bitmap))
        // 2100 pixels need 263 bytes a row, sent low byte first as 7, 1, and 300 rows as 44, 1;
        // only the header is compared.
        val tall = BluetoothPrinter.decodeBitmap(Bitmap.createBitmap(2100, 300, Bitmap.Config.ARGB_8888))
        assertArrayEquals(byteArrayOf(0x1D, 0x76, 0x30, 0, 7, 1, 44, 1), tall.copyOfRange(0, 8))
    }
}
