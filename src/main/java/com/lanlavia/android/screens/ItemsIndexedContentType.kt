package com.lanlavia.android.screens

private class ItemsIndexedContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Every index gets content type null, so all items share one type.
     */
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return null
    }
}
