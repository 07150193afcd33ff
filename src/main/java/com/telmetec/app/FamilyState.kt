package com.telmetec.app

/**
 * Defaults give the idle state: nothing loading or saving, no family, no message.
 */
data class FamilyState(val loading: Boolean = false, val saving: Boolean = false, val family: FamilyPayload? = null, val message: String? = null, val success: Boolean = false)
