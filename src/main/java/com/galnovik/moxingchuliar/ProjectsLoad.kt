/*
 * Returns the model catalog project fetch unchanged, passing through a null result.
 */
package com.galnovik.moxingchuliar

suspend fun DashboardActivity.loadedProjects(): List<DashboardActivity.ProjectInfo>? = fetchProjectsFromModelCatalog()
