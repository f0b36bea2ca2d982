/*
 * Reloads the Composer packages cache once for each opened project. Its constructor throws
 * ExtensionNotApplicableException in unit-test or headless mode, so the platform skips the
 * activity there.
 */
package com.jetbrains.php.composer.json.cache

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionNotApplicableException
import com.intellij.openapi.progress.blockingContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

private class ComposerPackagesCacheStartupActivity : ProjectActivity {
  init {
    if (ApplicationManager.getApplication().isUnitTestMode || ApplicationManager.getApplication().isHeadlessEnvironment) {
      throw ExtensionNotApplicableException.create()
    }
  }

  override suspend fun execute(project: Project) {
    // blockingContext lets the blocking reload run from this suspend function.
    blockingContext {
      ComposerPackagesCache.reload(project)
    }
  }
}
