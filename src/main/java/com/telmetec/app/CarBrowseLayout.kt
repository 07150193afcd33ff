/*
 * Names the two browse layouts, list or grid, for car screens.
 */
package com.telmetec.app

enum class CarBrowseLayout {
    LIST,
    GRID
}
