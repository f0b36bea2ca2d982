/*
 * Runs once when a project opens, outside unit-test mode, and works in stages. It waits until
 * indexing is done, writes Composer detection results into the project settings when they differ
 * from the stored ones, and informs the Composer install notifier. Only when the project had no
 * content source roots beforehand does it go on to detect PSR namespace roots. It drops roots that
 * sit under a Composer config with an "autoload" section and adds the rest to the modules whose
 * content holds them. The finished-service deferred is completed however this ends.
 */
package com.jetbrains.php.roots

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.smartReadAction
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.extensions.ExtensionNotApplicableException
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.progress.blockingContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.waitForSmartMode
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.observation.TrackingUtil
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.composer.ComposerConfigUtils
import com.jetbrains.php.composer.ComposerDataService
import com.jetbrains.php.composer.ComposerDetectionManager
import com.jetbrains.php.composer.ComposerUtils
import com.jetbrains.php.composer.configData.ComposerConfigManager
import com.jetbrains.php.composer.json.ComposerInstallNotifier
import com.jetbrains.php.composer.lib.ComposerLibraryServiceFactory
import com.jetbrains.php.config.PhpActivityKey

class PhpDetectPsrRootsOnProjectOpen : ProjectActivity {

  /**
   * Throwing ExtensionNotApplicableException in unit-test mode makes the platform skip this
   * activity, so tests never run the detection.
   */
  init {
    val app = ApplicationManager.getApplication()
    if (app.isUnitTestMode) {
      throw ExtensionNotApplicableException.create()
    }
  }

  override suspend fun execute(project: Project) {
    try {
      TrackingUtil.trackActivity(project, PhpActivityKey) { processRoots(project) }
    } finally {
      // This runs in finally, so the deferred is completed even when processing throws or is
      // cancelled, and nothing waiting on it stays suspended.
      PhpDetectPsrRootsFinishedService.getInstance(project).finishedDeferred.complete(Unit)
    }
  }

  private suspend fun processRoots(project: Project) {
    // The detection below relies on indexes, so it waits for smart mode before starting the
    // progress task.
    waitForSmartMode(project)
    withBackgroundProgress(project, PhpBundle.message("background.task.detect.namespace.roots.progress.title"), true) {
      // The snapshot is taken before the Composer settings update, so roots that the update adds
      // do not stop detection at the emptiness check below.
      val existedRoots = ProjectRootManager.getInstance(project).contentSourceRoots
      val composerConfigs = smartReadAction(project) { ComposerDetectionManager.detectComposer(project) }
      if (isChanged(project, composerConfigs)) {
        writeAction {
          ComposerDetectionManager.updateProjectSettings(project, composerConfigs)
        }
      }
      blockingContext {
        ComposerInstallNotifier.getInstance(project).onProjectOpened()
      }
      if (existedRoots.isNotEmpty()) {
        return@withBackgroundProgress
      }
      // Detected roots whose path equals the project base path are discarded; StringUtil.equals
      // also copes with a null basePath.
      val roots = smartReadAction(project) { PhpPsrNamespaceRootDetector.findSourceRoots(project).filter { !StringUtil.equals(it.sourcePath, project.basePath) } }
      val uncontrolledRoots = filterOutControlledByComposer(project, roots).toMutableList()
      if (uncontrolledRoots.isEmpty()) {
        return@withBackgroundProgress
      }
      val modules = readAction { ModuleManager.getInstance(project).modules }
      for (module in modules) {
        // Each module takes the first root, in list order, that lies inside its content entries;
        // modules without such a root are skipped.
        val root = readAction { findRootInModule(module, uncontrolledRoots) } ?: continue
        // The modifiable model is obtained under a read lock but committed under a write lock; it
        // must be committed, or disposed when that does not happen, so the model is not left open.
        readAction {
          ModuleRootManager.getInstance(module).getModifiableModel()
        }.let { model ->
          var committed = false
          try {
            PhpPsrNamespaceRootDetector.addSourceRoots(model, uncontrolledRoots)
            writeAction { model.commit() }
            committed = true
          } finally {
            if (!committed) model.dispose()
          }
        }
      }
      // The list was handed to addSourceRoots as a mutable list, and the notification is shown
      // only when it is empty after the loop.
      if (uncontrolledRoots.isEmpty()) {
        PhpPsrNamespaceNotifier.showNotification(project,
                         PhpBundle.message("actions.detect.namespace.roots.notification.title"),
                         PhpBundle.message("found.roots.configured"),
                         PhpPsrNamespaceNotifier.createRevertAction(PhpBundle.message("psr.roots.revert")),
                         PhpPsrNamespaceNotifier.createViewAction(project, PhpBundle.message("actions.detect.namespace.roots.view.configuration")))
      }
    }
  }

  /**
   * A null detection result always counts as unchanged.
   */
  fun isChanged(project: Project, composerConfigs: ComposerDetectionManager.ComposerConfigs?): Boolean {
    val composerConfigManager = ComposerConfigManager.getInstance(project)
    if (composerConfigs == null) {
      return false
    }
    logger.trace("Check for Composer Configs changes: project: $project, doNotAskAgain: ${ComposerDataService.getInstance(project).doNotAskAgain()}, " +
                 "old main config: ${composerConfigManager.getMainConfig()}, new main config: ${composerConfigs.main}, " +
                 "old subprojects: ${composerConfigManager.getSubProjectConfigs()}, new subprojects: ${composerConfigs.subProjects}")
    // && binds tighter than ||. For example, with doNotAskAgain false and a different main config
    // the result is true. Otherwise it is true only when the manager is unconfigured and the
    // subproject lists differ.
    return !ComposerDataService.getInstance(project).doNotAskAgain() && composerConfigManager.getMainConfig() != composerConfigs.main
           || !composerConfigManager.isConfigured() && composerConfigManager.getSubProjectConfigs().toList() != composerConfigs.subProjects
  }

  /**
   * Returns null when the module has no content entries or when none of the roots lies inside
   * them.
   */
  fun findRootInModule(module: Module, roots: List<PhpSourceRootTemplate>): PhpSourceRootTemplate? {
    val contentEntries = ModuleRootManager.getInstance(module).contentEntries
    if (contentEntries.isNotEmpty()) {
      return roots.firstOrNull { PhpPsrNamespaceRootDetector.isInContent(contentEntries, it) }
    }

    return null
  }

  /**
   * Roots are grouped by their Composer config. A group is kept when it has no config, or when its
   * config lacks an "autoload" section, because such roots are not already mapped by Composer.
   */
  fun filterOutControlledByComposer(project: Project,
                                    roots: List<PhpSourceRootTemplate>): List<PhpSourceRootTemplate> {
    return roots
      .groupBy { getComposerConfig(project, it.sourcePath) }
      .filter { (composerConfig, _) -> composerConfig == null || !ComposerConfigUtils.containsSection(composerConfig, "autoload") }
      .flatMap { (_, roots) -> roots }
  }

  private fun getComposerConfig(project: Project, path: String): VirtualFile? {
    // A directory that cannot be found yields null, so roots at that path are treated as not
    // controlled by Composer.
    return ComposerUtils.refreshAndFindFileByPath(path)?.let { rootDir ->
      ComposerLibraryServiceFactory.getInstance(project, rootDir).config
    }
  }
}

/**
 * A file-level logger used for the trace output in isChanged.
 */
private val logger = com.intellij.openapi.diagnostic.Logger.getInstance(PhpDetectPsrRootsOnProjectOpen::class.java)
