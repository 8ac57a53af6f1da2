/*
 * A one-argument callback that holds the activity, project and building it was built with. It
 * forwards each new name it receives to renameBuildingOnServer.
 */
package com.galnovik.moxingchuliar

import com.galnovik.moxingchuliar.DashboardActivity.BuildingInfo
import com.galnovik.moxingchuliar.DashboardActivity.ProjectInfo

internal class RenameBuildingCallback(
    private val activity: DashboardActivity,
    private val project: ProjectInfo,
    private val building: BuildingInfo
) : (String) -> Unit {
    override fun invoke(newName: String) {
        activity.renameBuildingOnServer(project, building, newName)
    }
}
