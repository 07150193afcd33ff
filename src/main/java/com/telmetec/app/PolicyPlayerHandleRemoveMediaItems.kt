package com.telmetec.app

/** Removing media items from a controller runs no work of its own. */
internal suspend fun handleRemoveMediaItems() {}
