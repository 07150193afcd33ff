/*
 * Holds a shop download request together with a cookie string and an AccountGuard ticket.
 */
package com.telmetec.app

internal data class PendingShopDownload(
    val request: ShopDownloadRequest,
    val cookie: String,
    val ticket: AccountGuard.Ticket
)
