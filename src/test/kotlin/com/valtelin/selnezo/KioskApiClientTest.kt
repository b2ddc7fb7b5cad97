/*
 * Checks KioskApiClient against the stub server and its own fake servers: which services getLokets
 * returns, where the tenant name comes from, how the base URL is normalised and how a refused take
 * is reported.
 */
package com.valtelin.selnezo

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.valtelin.selnezo.models.TakeRequest
import com.valtelin.selnezo.services.KioskApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class KioskApiClientTest {
    @Test
    fun objectReplyGivesTenantAndActiveServicesAndAllAddsInactiveOnes() = runBlocking {
        val client = KioskApiClient(StubServer.url)
        // The stub's object reply holds four services; getLokets keeps only the active ones and
        // records the tenant name from the same reply, so lastTenantName is read after the call.
        assertEquals(listOf("A", "B", "C"), client.getLokets().map { it.prefix })
        assertEquals("Klinik Sehat Sentosa", client.lastTenantName)
        assertEquals(listOf("A", "B", "C", "D"), client.getLokets(all = true).map { it.prefix })
    }

    @Test
    fun baseUrlEndingInApiKioskIsUsedAsItIsAndATrailingSlashIsDropped() = runBlocking {
        // All three forms must reach the same endpoint; the URL is the assertion message, so a
        // failure names the form that broke.
        for (baseUrl in listOf("${StubServer.url}/api/kiosk", "${StubServer.url}/", "${StubServer.url}/api/kiosk/")) {
            assertEquals(baseUrl, listOf("A", "B", "C"), KioskApiClient(baseUrl).getLokets().map { it.prefix })
        }
    }

    @Test
    fun plainArrayReplyIsTheListWithNoTenant() = runBlocking {
        FakeQueueServer("""[{"id":5,"namaLoket":"Kasir","kategori":"Bayar","prefix":"K","isActive":true}]""").use { server ->
            val client = KioskApiClient(server.url)
            assertEquals(listOf("Kasir"), client.getLokets().map { it.namaLoket })
            assertNull(client.lastTenantName)
        }
    }

    @Test
    fun refusedTakeThrowsWithTheStatus() = runBlocking {
        // D is the service only all = true returns, and a take for it is refused; the HTTP status
        // ends up in the exception's message.
        val error = runCatching { KioskApiClient(StubServer.url).take(TakeRequest(prefix = "D")) }.exceptionOrNull()
        assertEquals("Gagal terhubung ke server (Error 404)", error?.message)
    }
}
