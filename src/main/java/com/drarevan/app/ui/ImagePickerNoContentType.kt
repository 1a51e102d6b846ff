package com.drarevan.app.ui

// Content type used for grid items that declare none.
object ImagePickerNoContentType : Function1<Any, Any?> {
    /**
     * Always returns null, whatever the item.
     */
    override fun invoke(item: Any): Any? {
        return null
    }
}
