/*
 * Immutable record of one user's identity, role, plan and approval flag.
 */
package com.telmetec.app

data class AdminUser(val id: String, val name: String, val email: String, val role: String, val plan: String, val artistApproved: Boolean)
