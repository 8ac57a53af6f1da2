package com.galnovik.moxingchuliar

import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import kotlin.jvm.internal.Ref

/** View click listener that forwards its captured state to [DashboardActivity.onDialogButtonClick]. */
class LoginButtonListener(
    @JvmField val firstInput: EditText,
    @JvmField val secondInput: EditText,
    @JvmField val thirdInput: EditText,
    @JvmField val holder: Ref.ObjectRef<*>,
    @JvmField val activity: DashboardActivity,
    @JvmField val alertDialog: AlertDialog,
    @JvmField val flag: Boolean,
    @JvmField val textView: TextView
) : View.OnClickListener {

    /**
     * Forwards the clicked view last, after the captured state. Through the shared holder Ref, the
     * handler can replace a value that other listeners holding the same Ref will see.
     */
    override fun onClick(view: View) {
        DashboardActivity.onDialogButtonClick(firstInput, secondInput, thirdInput, holder, activity, alertDialog, flag, textView, view)
    }
}
