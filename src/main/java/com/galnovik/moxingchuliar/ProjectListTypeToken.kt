/*
 * A Gson type token for List<ProjectInfo>, so the element type survives erasure when
 * deserializing.
 */
package com.galnovik.moxingchuliar

import com.google.gson.reflect.TypeToken
import com.galnovik.moxingchuliar.DashboardActivity.ProjectInfo

class ProjectListTypeToken : TypeToken<List<ProjectInfo>>()
