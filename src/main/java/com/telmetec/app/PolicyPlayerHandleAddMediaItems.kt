package com.telmetec.app

/** Adding media items from a controller runs no work of its own. */
internal suspend fun handleAddMediaItems() {}
