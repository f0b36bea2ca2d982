/*
 * Runs on project open. It first creates a Composer library service for each Composer sub-project
 * config file. It then applies the detected configs to project settings, in an EDT write action
 * when headless and in a blocking read action otherwise.
 */
package com.jetbrains.php.roots

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.application.readActionBlocking
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.jetbrains.php.composer.ComposerDetectionManager
import com.jetbrains.php.composer.lib.ComposerLibraryServiceFactory

import org.jetbrains.annotations.ApiStatus

private val logger = Logger.getInstance(PhpDetectPsrRootsOnProjectOpen::class.java)

@ApiStatus.Internal
suspend fun updateComposerProjectSettingsOnProjectOpen(
  project: Project,
  composerConfigs: ComposerDetectionManager.ComposerConfigs?,
) {
  // When configs are null, no services are created, but null is still passed to
  // updateProjectSettings.
  if (composerConfigs != null) {
    for (configFile in composerConfigs.subProjects()) {
      // The returned instance is discarded; the call is made only for its effect.
      ComposerLibraryServiceFactory.getInstanceByConfigFile(project, configFile)
    }
  }

  if (ApplicationManager.getApplication().isHeadlessEnvironment) {
    edtWriteAction {
      ComposerDetectionManager.updateProjectSettings(project, composerConfigs)
    }
  }
  else {
    readActionBlocking {
      ComposerDetectionManager.updateProjectSettings(project, composerConfigs)
    }
  }
}
