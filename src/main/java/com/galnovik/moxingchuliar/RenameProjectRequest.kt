package com.galnovik.moxingchuliar

import com.galnovik.moxingchuliar.DashboardActivity.ProjectInfo
import java.net.URLEncoder

internal fun DashboardActivity.renameProjectRequest(project: ProjectInfo, newName: String): Boolean {
    // Projects are addressed by name, encoded so spaces and slashes stay in one segment.
    return patchName("/api/projects/${URLEncoder.encode(project.name, "UTF-8")}", newName)
}
