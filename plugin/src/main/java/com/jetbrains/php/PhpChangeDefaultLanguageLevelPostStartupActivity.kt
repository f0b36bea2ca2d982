/*
 * On project startup, raises the project's PHP language level to the highest level recorded in the
 * index, unless Composer already syncs the level. A non-blocking read action in smart mode checks
 * the suggestion flag and queries the index away from the UI thread. On the UI thread, the result
 * is applied in a write action that also clears the flag and bumps a modification tracker, and the
 * change is logged and notified.
 */
package com.jetbrains.php

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.util.application
import com.intellij.util.concurrency.AppExecutorUtil
import com.jetbrains.php.composer.ComposerDataService
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.config.PhpProjectConfigurationFacade
import com.jetbrains.php.lang.psi.stubs.indexes.PhpMaxLanguageLevelIndex

internal class PhpChangeDefaultLanguageLevelPostStartupActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    // Skipped in unit tests and headless runs.
    if (application.isUnitTestMode || application.isHeadlessEnvironment) return

    // The language level is synced from Composer, so there is nothing to suggest.
    val extension = ComposerDataService.getInstance(project)
    if (extension.syncLanguageLevel()) return

    val action = ReadAction
      .nonBlocking<PhpLanguageLevel> {
        val configuration = PhpProjectConfigurationFacade.getInstance(project).projectSharedConfiguration

        // A null result here makes the UI-thread step below return without changes.
        if (!configuration.isSuggestChangeDefaultLanguageLevel) return@nonBlocking null
        PhpMaxLanguageLevelIndex.getMaxUsedLanguageLevel(project)
      }
      .inSmartMode(project)
    action
      .finishOnUiThread(ModalityState.nonModal()) { maxUsedLanguageLevel ->
        if (maxUsedLanguageLevel == null) return@finishOnUiThread

        val configuration = PhpProjectConfigurationFacade.getInstance(project).projectSharedConfiguration

        val currentLevel = configuration.languageLevel
        // Only raises the level: with a current level lower than the maximum used, the level
        // switches to that maximum; an equal or higher current level is left alone.
        if (currentLevel < maxUsedLanguageLevel) {
          PhpLanguageLevelChangeUsageCollector.triggerLanguageLevelChanged(project, currentLevel, maxUsedLanguageLevel)
          WriteAction.run<RuntimeException> {
            // Clearing the flag makes later startups stop at the flag check inside the read
            // action.
            configuration.setSuggestChangeDefaultLanguageLevel(false)
            configuration.setLanguageLevel(maxUsedLanguageLevel)
            PhpProjectConfigurationFacade.LANGUAGE_LEVEL_CHANGED_MODIFICATION_TRACKER.incModificationCount()
          }
          notifyAboutChangedLanguageLevel(project, configuration, currentLevel, maxUsedLanguageLevel)
        }
      }.submit(AppExecutorUtil.getAppExecutorService())
  }
}
