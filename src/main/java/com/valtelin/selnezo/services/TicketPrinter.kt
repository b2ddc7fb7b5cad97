/*
 * Contract for printing ticket text, reporting success through a callback.
 */
package com.valtelin.selnezo.services

interface TicketPrinter {
    fun printTicket(text: String, onResult: (Boolean) -> Unit)
}
