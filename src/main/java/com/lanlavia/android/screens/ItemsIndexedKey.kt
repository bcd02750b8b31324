package com.lanlavia.android.screens

private class ItemsIndexedKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The index must lie within items, or this lookup throws.
        val item = items[index]
        return key(index, item)
    }
}
