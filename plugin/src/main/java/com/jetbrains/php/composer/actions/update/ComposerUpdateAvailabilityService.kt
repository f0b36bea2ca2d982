package com.jetbrains.php.composer.actions.update

import com.google.gson.JsonParser
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.php.composer.ComposerDataService
import com.jetbrains.php.composer.actions.ComposerCommandRunner

/**
 * Finds the packages of a Composer config that have newer versions (`composer outdated`) and hands
 * them, package name to latest version, to that config's [ComposerAvailablePackageVersionsService].
 */
class ComposerUpdateAvailabilityService(private val project: Project) {

  /** Looks the versions up once indexes are ready. */
  fun scheduleUpdateAvailablePackageVersions(config: VirtualFile) {
    DumbService.getInstance(project).runWhenSmart { updateAvailablePackageVersions(config) }
  }

  /** Runs the lookup on a pooled thread, as it starts Composer. */
  fun updateAvailablePackageVersions(config: VirtualFile) {
    val dataService = ComposerDataService.getInstance(project)
    if (!dataService.isLoadUpdateAvailability || !dataService.isConfigWellConfigured) return
    ApplicationManager.getApplication().executeOnPooledThread {
      val versions = loadOutdatedPackages(dataService, config) ?: return@executeOnPooledThread
      ComposerAvailablePackageVersionsService.getInstance(project, config)?.updateAvailableVersions(versions)
    }
  }

  /** Null when Composer could not be run or its output is no JSON report. */
  private fun loadOutdatedPackages(dataService: ComposerDataService, config: VirtualFile): Map<String, String>? {
    if (project.isDisposed) return null
    val output = StringBuilder()
    val result = ComposerCommandRunner(dataService.composerExecution, project, config.parent?.path, null)
      .runCommand(listOf("outdated", "--direct", "--format=json"), object : ProcessListener {
        override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
          if (outputType == ProcessOutputTypes.STDOUT) output.append(event.text)
        }
      })
    if (!result.isSuccess) return null
    return try {
      val installed = JsonParser.parseString(output.toString()).asJsonObject.getAsJsonArray("installed") ?: return emptyMap()
      installed.map { it.asJsonObject }
        .filter { it.has("name") && it.has("latest") }
        .associate { it.get("name").asString to it.get("latest").asString }
    }
    catch (e: RuntimeException) {
      null
    }
  }
}
