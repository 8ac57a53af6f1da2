package com.galnovik.moxingchuliar

import android.content.DialogInterface
import android.widget.EditText

/** The edit-user dialog's save button: hands the six inputs and the user's original name to [DashboardActivity.onEditUserSave]. */
class SaveEditedUserListener(
    @JvmField val nameInput: EditText,
    @JvmField val displayNameInput: EditText,
    @JvmField val passwordInput: EditText,
    @JvmField val phoneInput: EditText,
    @JvmField val emailInput: EditText,
    @JvmField val projectInput: EditText,
    @JvmField val activity: DashboardActivity,
    @JvmField val originalName: String
) : DialogInterface.OnClickListener {

    /**
     * Fires on a dialog button press; the dialog and which button was pressed are passed on
     * unchanged, after the captured inputs and name.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        DashboardActivity.onEditUserSave(nameInput, displayNameInput, passwordInput, phoneInput, emailInput, projectInput, activity, originalName, dialog, which)
    }
}
