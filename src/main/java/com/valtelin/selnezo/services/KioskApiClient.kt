/*
 * Client for a kiosk HTTP API over Ktor's CIO engine. getLokets fetches the counter list, and take
 * posts a ticket request and decodes the reply. Both run on Dispatchers.Default and throw on any
 * status other than 200. Only getLokets writes lastTenantName, so it reflects the most recent list
 * fetch.
 */
package com.valtelin.selnezo.services

import com.valtelin.selnezo.models.LoketsResponse
import com.valtelin.selnezo.models.MasterLoket
import com.valtelin.selnezo.models.TakeRequest
import com.valtelin.selnezo.models.TakeResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class KioskApiClient(private val baseUrl: String) {
    /**
     * One lenient, unknown-key-tolerant parser serves both content negotiation and the manual
     * decoding in getLokets.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    private val http = HttpClient(CIO) {
        install(ContentNegotiation) { json(json) }
    }

    /** Tenant display name reported by the server, cached after [getLokets]. */
    var lastTenantName: String? = null

    /**
     * The trailing slash is trimmed and the suffix is added only if absent, matched
     * case-insensitively: "x/" becomes "x/api/kiosk", while "x/API/Kiosk/" stays "x/API/Kiosk".
     */
    private val apiBaseUrl = if (baseUrl.trimEnd('/').endsWith("/api/kiosk", ignoreCase = true)) baseUrl.trimEnd('/') else baseUrl.trimEnd('/') + "/api/kiosk"

    suspend fun getLokets(all: Boolean = false): List<MasterLoket> = withContext(Dispatchers.Default) {
        val url = "$apiBaseUrl/lokets" + if (all) "?all=true" else ""
        val resp = http.get(url)
        if (resp.status.value != 200) throw Exception("Server Error: ${resp.status.value}")

        val text = resp.bodyAsText()
        
        // A plain JSON array carries no tenant name
        if (text.trimStart().startsWith("[")) {
            lastTenantName = null
            return@withContext json.decodeFromString<List<MasterLoket>>(text)
        }

        // The wrapped object form is tried first; if it fails, the text is decoded as a bare list,
        // and that second attempt's exception propagates to the caller.
        try {
            val loketResp = json.decodeFromString<LoketsResponse>(text)
            lastTenantName = loketResp.tenantName
            return@withContext loketResp.lokets
        } catch (e: Exception) {
            lastTenantName = null
            // Fallback to raw list if decoding fails
            return@withContext json.decodeFromString<List<MasterLoket>>(text)
        }
    }

    suspend fun take(req: TakeRequest?): TakeResponse = withContext(Dispatchers.Default) {
        val resp = http.post("$apiBaseUrl/take") {
            contentType(ContentType.Application.Json)
            setBody(req)
        }
        if (resp.status.value != 200) throw Exception("Gagal terhubung ke server (Error ${resp.status.value})")
        // The body is decoded through content negotiation, so it uses the same parser settings as
        // getLokets.
        return@withContext resp.body<TakeResponse>()
    }
}
