// Stand-in for the IDE platform's TrackingUtil: marks a configuration activity while it runs (here: just runs it).
package com.intellij.platform.backend.observation

import com.intellij.openapi.project.Project

object TrackingUtil {
  @JvmStatic
  suspend fun <T> trackActivity(project: Project, key: ActivityKey, action: suspend () -> T): T = action()
}
