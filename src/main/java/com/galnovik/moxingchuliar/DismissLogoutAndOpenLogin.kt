/*
 * A no-argument callback that dismisses the popup, logs out the current user, then opens the login
 * dialog.
 */
package com.galnovik.moxingchuliar

import android.widget.PopupWindow

internal class DismissLogoutAndOpenLogin(
    private val popup: PopupWindow,
    private val activity: DashboardActivity
) : () -> Unit {
    override fun invoke() {
        popup.dismiss()
        activity.logoutCurrentUser()
        activity.openLoginDialog()
    }
}
