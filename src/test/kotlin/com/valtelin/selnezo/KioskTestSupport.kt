package com.valtelin.selnezo

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.valtelin.selnezo.models.AppSettings
import com.valtelin.selnezo.services.SettingsService
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.file.Path
import java.util.UUID
import kotlin.concurrent.thread

/** The queue server's stand-in from stubs/, started once per test class loader. */
object StubServer {
    private val server by lazy { QueueServer.start(0, Path.of("stubs", "lokets.txt")) }
    val url: String get() = "http://localhost:${server.address.port}"
}

/** A queue server of the test's own: fixed replies, and the bodies of the take requests it got. */
class FakeQueueServer(lokets: String, takeStatus: Int = 200, take: String = "{}") : AutoCloseable {
    val takeBodies = mutableListOf<String>()
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/api/kiosk/lokets") { reply(it, 200, lokets) }
        createContext("/api/kiosk/take") {
            synchronized(takeBodies) { takeBodies += it.requestBody.readBytes().decodeToString() }
            reply(it, takeStatus, take)
        }
        start()
    }
    val url = "http://localhost:${server.address.port}"

    private fun reply(exchange: HttpExchange, status: Int, json: String) {
        val body = json.toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    override fun close() = server.stop(0)
}

val application: Application get() = ApplicationProvider.getApplicationContext()

/** Saves [settings] as the app's own, grants BLUETOOTH_CONNECT as "Allow" would and starts the kiosk. */
fun launchKiosk(settings: AppSettings = AppSettings(baseUrl = StubServer.url)): ActivityScenario<MainActivity> {
    SettingsService.init(application)
    runBlocking { SettingsService.save(settings) }
    shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    return ActivityScenario.launch(MainActivity::class.java)
}

fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 10_000) =
    waitUntil(timeoutMillis) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

/** Waits until no progress indicator shows, so a load or a take has finished. */
fun ComposeTestRule.waitForLoad(timeoutMillis: Long = 10_000) {
    waitForIdle()
    waitUntil(timeoutMillis) {
        onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).fetchSemanticsNodes().isEmpty()
    }
}

/** Every text on the screen, fields' values included, in the order of the semantics tree. */
fun ComposeTestRule.screenTexts(): List<String> =
    onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true).fetchSemanticsNodes()
        .flatMap { node ->
            node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
        }

/** What a ticket sends: ESC @ on connect, ESC @ and the GS v 0 raster (48 bytes x 280 rows), the feeds. */
const val TICKET_BYTES = 4 + 8 + 48 * 280 + 3

/**
 * The printer's stand-in, Robolectric's Bluetooth: a bonded device named [name] at [address],
 * whose RFCOMM sockets' bytes are drained into [received] as the app writes them. Robolectric
 * hands out one shared socket that stays closed once closed, so as soon as the app takes it the
 * stand-in puts a fresh one in its place for the next connection, as a printer accepts one.
 */
class PrinterStandIn(val name: String = "Printer Kiosk", val address: String = "00:11:22:33:44:55") {
    val adapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    val device: BluetoothDevice = adapter.getRemoteDevice(address)
    private val spp = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /** The socket that the app's next connection gets. */
    @Volatile
    var socket: BluetoothSocket = device.createRfcommSocketToServiceRecord(spp)
        private set
    private val bytes = ByteArrayOutputStream()
    val received: ByteArray get() = synchronized(bytes) { bytes.toByteArray() }

    private fun state(socket: BluetoothSocket) = ReflectionHelpers.getField<Any>(shadowOf(socket), "state").toString()

    init {
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
        shadowOf(device).setName(name)
        shadowOf(adapter).setBondedDevices(setOf(device))
        thread(isDaemon = true) {
            val buffer = ByteArray(4096)
            val taken = mutableListOf<BluetoothSocket>()
            // Ends once Robolectric resets Bluetooth at the end of the test.
            while (ReflectionHelpers.getStaticField<BluetoothSocket?>(ShadowBluetoothDevice::class.java, "bluetoothSocket") === socket) {
                if (state(socket) != "INIT") {
                    taken += socket
                    ReflectionHelpers.setStaticField(ShadowBluetoothDevice::class.java, "bluetoothSocket", null)
                    socket = device.createRfcommSocketToServiceRecord(spp)
                }
                var drained = false
                for (s in taken) {
                    val sink = shadowOf(s).outputStreamSink
                    val n = try { if (sink.available() > 0) sink.read(buffer) else 0 } catch (e: IOException) { 0 }
                    if (n > 0) {
                        synchronized(bytes) { bytes.write(buffer, 0, n) }
                        drained = true
                    }
                }
                taken.removeAll { state(it) == "CLOSED" && shadowOf(it).outputStreamSink.available() == 0 }
                if (!drained) Thread.sleep(5)
            }
        }
    }
}
