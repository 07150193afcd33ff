/*
 * Bundles a family owner's id, name and email with a member list and an integer limit.
 */
package com.telmetec.app

data class FamilyPayload(val ownerId: String, val ownerName: String, val ownerEmail: String, val members: List<FamilyMember>, val limit: Int)
