/*
 * Main navigation tabs, each with a display label and a symbol icon.
 */
package com.telmetec.app

enum class MainTab(val label: String, val icon: String) {
    HOME("Home", "⌂"),
    DISCOVER("Discover", "⌕"),
    TOP100("AI Top 100", "↗"),
    LIBRARY("Library", "♡"),
    STUDIO("Studio", "＋"),
    MORE("Mehr", "☷")
}
