/*
 * Turns a per-moment key function into an index-based lookup over the captured list.
 */
package com.drarevan.app.ui

import com.drarevan.app.data.Moment

internal class MomentsItemsKey(
    private val key: Function1<Moment, Any>,
    private val items: List<Moment>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
