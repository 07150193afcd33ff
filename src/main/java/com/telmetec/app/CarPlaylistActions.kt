/*
 * Holds three playlist action strings, each prefixed with the app package name.
 */
package com.telmetec.app

object CarPlaylistActions {
    const val ADD = "com.telmetec.app.ADD_TO_SELECTED_PLAYLIST"
    const val CHOOSE = "com.telmetec.app.CHOOSE_PLAYLIST"
    const val CREATE = "com.telmetec.app.CREATE_PLAYLIST"
}
