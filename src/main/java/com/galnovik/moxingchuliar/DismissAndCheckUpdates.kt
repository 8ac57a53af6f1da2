/*
 * A no-argument callback that dismisses the popup, then calls AppUpdater.maybeCheck with the
 * activity and true.
 */
package com.galnovik.moxingchuliar

import android.widget.PopupWindow

internal class DismissAndCheckUpdates(
    private val popup: PopupWindow,
    private val activity: DashboardActivity
) : () -> Unit {
    override fun invoke() {
        popup.dismiss()
        AppUpdater.maybeCheck(activity, true)
    }
}
