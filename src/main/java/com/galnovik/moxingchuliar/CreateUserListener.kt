/*
 * Serves as the create-user dialog's button click listener, holding the form's views and the
 * activity and passing them, with the dialog and the pressed button, to a static handler on the
 * activity class.
 */
package com.galnovik.moxingchuliar

import android.content.DialogInterface
import android.widget.EditText
import android.widget.Spinner

/** The create-user dialog's confirm button: forwards three inputs and two spinners to [DashboardActivity.onCreateUserConfirm]. */
class CreateUserListener(
    @JvmField val nameInput: EditText,
    @JvmField val displayNameInput: EditText,
    @JvmField val passwordInput: EditText,
    @JvmField val accountTypeSpinner: Spinner,
    @JvmField val projectSpinner: Spinner,
    @JvmField val activity: DashboardActivity
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // The dialog and button code are forwarded unchanged, and all the handling happens in that
        // handler.
        DashboardActivity.onCreateUserConfirm(nameInput, displayNameInput, passwordInput, accountTypeSpinner, projectSpinner, activity, dialog, which)
    }
}
