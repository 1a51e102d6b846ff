package com.drarevan.app.ui

/**
 * Returns null for every item, so no content type is assigned.
 */
internal object MomentsItemsNoContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
