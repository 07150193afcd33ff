/*
 * Browse-tree entry whose playable flag defaults to the opposite of browsable.
 */
package com.telmetec.app

data class CarNode(
    val id: String,
    val title: String,
    val browsable: Boolean,
    val artist: String? = null,
    val cover: String? = null,
    val playable: Boolean = !browsable,
)
