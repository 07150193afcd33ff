/*
 * Outcome of the local clip checks: acceptance, blocking errors and advice.
 */
package com.telmetec.app

data class OBGClipPreflight(
    val acceptedForWebSubmission: Boolean,
    val blockingIssues: List<String>,
    val advice: List<String>,
)
