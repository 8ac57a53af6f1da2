/*
 * Saves a project's branch and company fields on the IO dispatcher. On success it reloads the
 * projects from the server and shows a toast; on failure it shows only a failure toast.
 */
package com.galnovik.moxingchuliar

import android.widget.EditText
import android.widget.Toast
import com.galnovik.moxingchuliar.DashboardActivity.ProjectInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DashboardActivity.saveMetadataAndNotify(
    project: ProjectInfo,
    branchInput: EditText,
    companyInput: EditText
) {
    // The fields are read inside the IO block, and null text becomes an empty string.
    val ok = withContext(Dispatchers.IO) {
        saveProjectMetadata(
            project,
            branchInput.text?.toString().orEmpty(),
            companyInput.text?.toString().orEmpty()
        )
    }
    // This runs back on the caller's context after withContext returns.
    if (ok) {
        loadProjectsFromServer()
        Toast.makeText(this, "项目基础信息已更新", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(this, "项目基础信息更新失败", Toast.LENGTH_SHORT).show()
    }
}
