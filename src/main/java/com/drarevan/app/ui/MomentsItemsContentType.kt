/*
 * Turns a per-moment content-type function into an index-based one by looking up the moment in the
 * captured list.
 */
package com.drarevan.app.ui

import com.drarevan.app.data.Moment

internal class MomentsItemsContentType(
    private val contentType: Function1<Moment, Any?>,
    private val items: List<Moment>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
