/*
 * A one-argument callback bound to one project. It forwards each new name it receives to
 * renameProjectOnServer.
 */
package com.galnovik.moxingchuliar

import com.galnovik.moxingchuliar.DashboardActivity.ProjectInfo

internal class RenameProjectCallback(
    private val activity: DashboardActivity,
    private val project: ProjectInfo
) : (String) -> Unit {
    override fun invoke(newName: String) {
        activity.renameProjectOnServer(project, newName)
    }
}
