package com.telmetec.app

internal class AdminUsersContentTypeAt(
    private val items: List<AdminUser>,
    private val contentType: (AdminUser) -> String?
) : (Int) -> String? {
    /**
     * Maps an index to its user's content type, which may be null.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
