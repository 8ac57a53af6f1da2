package com.galnovik.moxingchuliar

import com.galnovik.moxingchuliar.DashboardActivity.ProjectInfo
import java.net.URLEncoder

internal fun DashboardActivity.renameProjectRequest(project: ProjectInfo, newName: String): Boolean {
    // Projects are addressed by name, encoded so spaces and slashes stay in one segment. A path
    // takes a space as %20, not the '+' that URLEncoder gives.
    return patchName("/api/projects/${URLEncoder.encode(project.name, "UTF-8").replace("+", "%20")}", newName)
}
