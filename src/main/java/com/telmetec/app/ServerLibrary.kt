/*
 * Pairs a duplicate-free likes set with an ordered history list.
 */
package com.telmetec.app

data class ServerLibrary(val likes: Set<String>, val history: List<String>)
