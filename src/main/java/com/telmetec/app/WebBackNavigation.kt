/*
 * Holds a self-invoking script to run in the page, whose boolean result tells the caller whether
 * the page's own back handling took over.
 */
package com.telmetec.app

internal object WebBackNavigation {
    // Hands back navigation to the page through a popstate event; yields false
    // while the page's back hooks are not defined or its hook has no page to go back to.
    val script = """
        (function() {
            if (typeof activePage === 'undefined' || typeof obgTakeInternalBackPage !== 'function') {
                return false;
            }
            if (!obgTakeInternalBackPage()) {
                return false;
            }
            window.dispatchEvent(new PopStateEvent('popstate', {state: history.state}));
            return true;
        })();
    """.trimIndent()
}
