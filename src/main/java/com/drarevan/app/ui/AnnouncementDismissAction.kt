/*
 * Lets vm.dismissAnnouncement be passed where a no-argument callback is expected.
 */
package com.drarevan.app.ui

import com.drarevan.app.vm.AppViewModel

internal class AnnouncementDismissAction(private val vm: AppViewModel) : () -> Unit {
	override fun invoke() {
		vm.dismissAnnouncement()
	}
}
