/*
 * Maps a list index to a key by applying key to items[index].
 */
package com.prinoria.android.ui.screens.nostalgia

class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(
        index: Int,
    ): Any { return this.key.invoke(this.items[index]) }
}
