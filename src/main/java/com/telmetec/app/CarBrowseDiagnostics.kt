/*
 * Keeps two fixed status texts, one for the connection and one for the latest list request. Browse
 * events overwrite them, and summary() joins them for support display.
 */
package com.telmetec.app

import java.util.concurrent.CancellationException

/** Öffentlicher, datenfreier Android-Auto-Status für den Nutzersupport. */
object CarBrowseDiagnostics {
    /**
     * Volatile, so a write made on one thread is seen by summary() read on another.
     */
    @Volatile
    private var connection = "noch keine Verbindung"

    @Volatile
    private var browse = "noch keine Listenabfrage"

    fun started() { connection = "Dienst gestartet" }
    /**
     * Keeps an established connection from being downgraded back to a requested session.
     */
    fun routed() { if (connection != "verbunden") connection = "Sitzung angefordert" }
    fun connection(allowed: Boolean) { connection = if (allowed) "verbunden" else "Steuerung abgelehnt" }

    fun request(parent: String) {
        browse = when (parent) {
            CarLibrary.ROOT -> "Startmenü angefordert"
            CarLibrary.DISCOVER -> "Entdecken angefordert"
            else -> "Inhalte werden geladen"
        }
    }

    fun loaded(count: Int) { browse = "$count Einträge geliefert" }
    /**
     * Only the error's type picks the text, and its message is never stored.
     */
    fun failed(error: Exception) {
        browse = when (error) {
            is CarLoginRequired -> "Anmeldung erforderlich"
            is CancellationException -> "Abfrage unterbrochen"
            is IllegalArgumentException -> "Ungültige Auswahl"
            else -> "Konto-/Serverabfrage fehlgeschlagen"
        }
    }

    fun summary(): String = "$connection; $browse"
}
