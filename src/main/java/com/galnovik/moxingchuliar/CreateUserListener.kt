package com.galnovik.moxingchuliar

import android.content.DialogInterface
import android.widget.EditText
import android.widget.Spinner

/** Dialog button listener that forwards three inputs and two spinners to [DashboardActivity.onDialogSpinnerConfirm]. */
class CreateUserListener(
    @JvmField val firstInput: EditText,
    @JvmField val secondInput: EditText,
    @JvmField val thirdInput: EditText,
    @JvmField val firstSpinner: Spinner,
    @JvmField val secondSpinner: Spinner,
    @JvmField val activity: DashboardActivity
) : DialogInterface.OnClickListener {

    /**
     * The spinners themselves are forwarded, not their selections, so the handler reads whatever
     * is selected at click time.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        DashboardActivity.onDialogSpinnerConfirm(firstInput, secondInput, thirdInput, firstSpinner, secondSpinner, activity, dialog, which)
    }
}
