package com.telmetec.app

/** Moving media items from a controller runs no work of its own. */
internal suspend fun handleMoveMediaItems() {}
