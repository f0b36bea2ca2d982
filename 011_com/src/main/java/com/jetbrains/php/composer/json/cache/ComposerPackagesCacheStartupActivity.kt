/*
 * Reloads the Composer packages cache for each project when it opens, through the platform's
 * project startup activity hook.
 */
package com.jetbrains.php.composer.json.cache

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionNotApplicableException
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

private class ComposerPackagesCacheStartupActivity : ProjectActivity {

  init {
    if (ApplicationManager.getApplication().isUnitTestMode ||
        ApplicationManager.getApplication().isHeadlessEnvironment) {
      // Throwing here keeps the activity from running in tests or headless runs.
      throw ExtensionNotApplicableException.create()
    }
  }

  override suspend fun execute(project: Project) {
    ComposerPackagesCache.reload(project)
  }
}
