/*
 * Builds a JavaScript snippet that waits for a startup promise to settle and then opens one of a
 * fixed set of page routes in the web view.
 */
package com.telmetec.app

import org.json.JSONObject

internal object OBGWebEntryScript {
    // Only these page routes may be injected into the web view script.
    private val routes = setOf(
        "obgshop", "discover", "studio", "adminpanel",
        "public-profile", "top100settings", "adssettings", "weeklysettings", "settingsnews"
    )

    fun forRoute(route: String): String {
        // Unknown routes throw IllegalArgumentException, so no script is built for them.
        require(route in routes)
        // JSONObject.quote adds the surrounding quotes and escapes, so $quoted is a complete JS
        // string literal.
        val quoted = JSONObject.quote(route)
        // public-profile opens the profile of me.id when both exist; any other route calls
        // page(route) only if pages defines a function for it, and errors inside the promise chain
        // are swallowed by catch.
        return """
            (function(){
              Promise.resolve(window.__obgCatalogStartupV376).then(function(){
                var route=$quoted;
                if(route==='public-profile') {
                  if(typeof me!=='undefined' && me && me.id && typeof openUserProfile==='function') openUserProfile(me.id);
                  return;
                }
                if(typeof page==='function' && typeof pages!=='undefined' && typeof pages[route]==='function') page(route);
              }).catch(function(){});
            })();
        """.trimIndent()
    }
}
