/*
 * Selects a moment's id, which can be used as a list key.
 */
package com.drarevan.app.ui

import com.drarevan.app.data.Moment

internal object MomentIdSelector : Function1<Moment, Any> {
    override fun invoke(moment: Moment): Any = moment.id
}
