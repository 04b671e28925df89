/*
 * Maps a list index to a content type by applying contentType to items[index].
 */
package com.prinoria.android.ui.screens.nostalgia

class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(
        index: Int,
    ): Any? { return this.contentType.invoke(this.items[index]) }
}
