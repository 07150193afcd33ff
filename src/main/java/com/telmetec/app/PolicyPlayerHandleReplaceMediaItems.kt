package com.telmetec.app

/** Replacing media items from a controller runs no work of its own. */
internal suspend fun handleReplaceMediaItems() {}
