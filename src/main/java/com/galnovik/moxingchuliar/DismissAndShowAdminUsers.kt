/*
 * A no-argument callback that dismisses the popup first, then asks the activity to show admin
 * users.
 */
package com.galnovik.moxingchuliar

import android.widget.PopupWindow

internal class DismissAndShowAdminUsers(
    private val popup: PopupWindow,
    private val activity: DashboardActivity
) : () -> Unit {
    override fun invoke() {
        popup.dismiss()
        activity.showAdminUsers()
    }
}
