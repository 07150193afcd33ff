package com.telmetec.app

/** Decides whether the browser session has to be reset. */
object PortalSessionHandoff {
    /**
     * Secondary surfaces always reset; the primary resets only on differing cookies.
     */
    fun requiresBrowserReset(
        primarySurface: Boolean,
        nativeCookie: String?,
        browserCookie: String?,
    ): Boolean = !primarySurface || nativeCookie != browserCookie
}
