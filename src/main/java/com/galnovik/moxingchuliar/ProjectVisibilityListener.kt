/*
 * Shows the project label and spinner only while the watched selector is at position 1 and hides
 * both with GONE at any other position; clearing the selection leaves their visibility as it was.
 */
package com.galnovik.moxingchuliar

import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView

class ProjectVisibilityListener(
    private val projectLabel: TextView,
    private val projectSpinner: Spinner,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
        val visible = if (position == 1) android.view.View.VISIBLE else android.view.View.GONE
        projectLabel.visibility = visible
        projectSpinner.visibility = visible
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
