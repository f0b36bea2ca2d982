/*
 * When a project becomes trusted, detects and configures PHP interpreters and reloads the Composer
 * packages cache on a pooled thread, off the calling thread. Nothing happens on a Fleet backend or
 * in a headless environment.
 */
package com.jetbrains.php

import com.intellij.ide.trustedProjects.TrustedProjectsListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.util.PlatformUtils
import com.intellij.util.application
import com.jetbrains.php.composer.json.cache.ComposerPackagesCache
import com.jetbrains.php.config.interpreters.findAndConfigureInterpreters

class PhpTrustedProjectsListener : TrustedProjectsListener {
  override fun onProjectTrusted(project: Project) {
    if (PlatformUtils.isFleetBackend()) return
    if (!application.isHeadlessEnvironment) {
      ApplicationManager.getApplication().executeOnPooledThread {
        findAndConfigureInterpreters(project, true)
        ComposerPackagesCache.reload(project)
      }
    }
  }
}
