/*
 * A no-argument callback that dismisses the popup first, then opens the activity's login dialog.
 */
package com.galnovik.moxingchuliar

import android.widget.PopupWindow

internal class DismissAndOpenLogin(
    private val popup: PopupWindow,
    private val activity: DashboardActivity
) : () -> Unit {
    override fun invoke() {
        popup.dismiss()
        activity.openLoginDialog()
    }
}
