/*
 * Holds one family member's identity as an id, name and email.
 */
package com.telmetec.app

data class FamilyMember(val id: String, val name: String, val email: String)
