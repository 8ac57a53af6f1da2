/*
 * A no-argument callback that dismisses the popup first, then opens the activity's change-password
 * dialog.
 */
package com.galnovik.moxingchuliar

import android.widget.PopupWindow

internal class DismissAndChangePassword(
    private val popup: PopupWindow,
    private val activity: DashboardActivity
) : () -> Unit {
    override fun invoke() {
        popup.dismiss()
        activity.openChangePasswordDialog()
    }
}
