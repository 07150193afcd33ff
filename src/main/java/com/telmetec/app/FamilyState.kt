/*
 * Immutable state with loading, saving and done flags, plus an optional payload and message; every
 * default is false or null.
 */
package com.telmetec.app

data class FamilyState(val loading: Boolean = false, val saving: Boolean = false, val payload: FamilyPayload? = null, val message: String? = null, val done: Boolean = false)
