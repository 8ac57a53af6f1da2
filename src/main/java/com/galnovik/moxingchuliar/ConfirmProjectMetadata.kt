/*
 * Trims the branch and company text and patches them onto the named project, returning
 * patchProjectMetadata's Boolean.
 */
package com.galnovik.moxingchuliar

import android.widget.EditText

suspend fun DashboardActivity.confirmProjectMetadata(
    project: DashboardActivity.ProjectInfo,
    branchInput: EditText,
    companyInput: EditText
): Boolean = patchProjectMetadata(
    project.name,
    branchInput.text.toString().trim(),
    companyInput.text.toString().trim()
)
