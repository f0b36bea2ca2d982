// Stand-in for the IDE platform's ProjectActivity: work a plug-in runs after a project has opened.
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

interface ProjectActivity {
  suspend fun execute(project: Project)
}
