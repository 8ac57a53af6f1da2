package com.galnovik.moxingchuliar

import android.content.DialogInterface
import android.widget.EditText

/** Dialog button listener that hands six inputs, the activity and a value to [DashboardActivity.onDialogConfirm]. */
class SaveEditedUserListener(
    @JvmField val firstInput: EditText,
    @JvmField val secondInput: EditText,
    @JvmField val thirdInput: EditText,
    @JvmField val fourthInput: EditText,
    @JvmField val fifthInput: EditText,
    @JvmField val sixthInput: EditText,
    @JvmField val activity: DashboardActivity,
    @JvmField val value: String
) : DialogInterface.OnClickListener {

    /**
     * Fires on a dialog button press; the dialog and which button was pressed are passed on
     * unchanged, after the captured inputs and value.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        DashboardActivity.onDialogConfirm(firstInput, secondInput, thirdInput, fourthInput, fifthInput, sixthInput, activity, value, dialog, which)
    }
}
