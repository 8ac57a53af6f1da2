/*
 * Chooses how a building rename reaches the server and returns the chosen helper's Boolean result.
 */
package com.galnovik.moxingchuliar

import com.galnovik.moxingchuliar.DashboardActivity.BuildingInfo
import com.galnovik.moxingchuliar.DashboardActivity.ProjectInfo
import java.net.URLEncoder

internal fun DashboardActivity.renameBuildingRequest(
    building: BuildingInfo,
    project: ProjectInfo,
    newName: String
): Boolean {
    // A blank id, including whitespace only, falls back to naming the project and the building's
    // current name; any other id is URL-encoded into the path.
    return if (building.id.isBlank()) {
        patchBuildingName(project.name, building.name, newName)
    } else {
        patchName("/api/buildings/${URLEncoder.encode(building.id, "UTF-8")}", newName)
    }
}
