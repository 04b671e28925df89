package com.prinoria.android.ui.screens.nostalgia

// Default content type for lazy list items; every item gets null.
object DefaultContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(it: Any?): Nothing? { return null }
}
