/*
 * Adapts a per-item contentType function to an index-based one by looking up items[index].
 */
package com.drarevan.app.ui

class ImagePickerContentTypeItems(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
