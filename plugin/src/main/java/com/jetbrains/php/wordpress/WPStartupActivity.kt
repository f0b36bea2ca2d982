/*
 * On project startup, the platform runs this activity, which hands the project to WordPress module
 * detection to offer integration setup.
 */
package com.jetbrains.php.wordpress

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.jetbrains.php.wordpress.init.WPModuleDetectionManager

internal class WPStartupActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    WPModuleDetectionManager.offerIntegrationSetup(project)
  }
}
