/*
 * Carries Top 100 chart rows together with a released flag and a mode string.
 */
package com.telmetec.app

data class Top100Payload(
    val released: Boolean,
    val mode: String,
    val rows: List<ChartEntry>
)
