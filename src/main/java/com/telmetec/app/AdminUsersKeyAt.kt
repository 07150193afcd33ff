package com.telmetec.app

internal class AdminUsersKeyAt(
    private val items: List<AdminUser>,
    private val key: (AdminUser) -> String
) : (Int) -> String {
    /**
     * Maps an index to its user's key; the index must lie within items.
     */
    override fun invoke(index: Int) = key(items[index])
}
