package com.telmetec.app

/**
 * Gives every item a null content type, whatever its argument.
 */
internal val AdminUsersNullContentType = { _: Any? -> null as String? }
