/*
 * Fills the Composer packages cache as soon as a project opens, by reloading it from a startup
 * activity.
 */
package com.jetbrains.php.composer.json.cache

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionNotApplicableException
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

/**
 * Makes sure the cache is initialized as soon as possible.
 */
private class ComposerPackagesCacheStartupActivity : ProjectActivity {

  /**
   * Throwing this exception from the constructor stops the platform from registering the activity,
   * so tests and headless runs skip the reload.
   */
  init {
    if (ApplicationManager.getApplication().isUnitTestMode || ApplicationManager.getApplication().isHeadlessEnvironment) {
      throw ExtensionNotApplicableException.create()
    }
  }

  override suspend fun execute(project: Project) {
    ComposerPackagesCache.reload(project)
  }
}
