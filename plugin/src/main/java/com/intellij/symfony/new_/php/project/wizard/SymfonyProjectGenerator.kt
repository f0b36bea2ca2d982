package com.intellij.symfony.new_.php.project.wizard

import com.intellij.ide.util.projectWizard.WebProjectTemplate
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ProjectGeneratorPeer
import com.intellij.symfony.SymfonyBundle
import com.jetbrains.php.composer.ComposerDataService
import com.jetbrains.php.composer.ComposerProjectGenerator
import com.jetbrains.php.composer.ComposerProjectSettings
import com.jetbrains.php.composer.actions.ComposerRequirePackageAction
import com.jetbrains.php.composer.addDependency.ComposerPackage
import java.io.File
import java.io.IOException

/**
 * The Symfony new-project template: runs Composer's create-project with symfony/skeleton (web
 * application, console or microservice) or symfony/symfony-demo, at the chosen version (a web
 * application then requires webapp), then makes a Git repository when asked.
 */
class SymfonyProjectGenerator : WebProjectTemplate<SymfonyProjectGeneratorSettings>() {
  override fun getName(): String = "Symfony"

  override fun getDescription(): String = SymfonyBundle.message("project.generator.description")

  override fun createPeer(): ProjectGeneratorPeer<SymfonyProjectGeneratorSettings> = SymfonyGeneratorPeer()

  override fun generateProject(project: Project, baseDir: VirtualFile, settings: SymfonyProjectGeneratorSettings, module: Module) {
    val projectType = settings.projectType.get()
    val version = settings.version.get()
    val packageName = if (projectType == SymfonyProjectType.DEMO) "symfony/symfony-demo" else "symfony/skeleton"
    // As the other Composer runs: the Composer that the project's settings name, else the one asked for (on the PATH by default).
    if (!ComposerDataService.getInstance(project).askForValidConfigurationIfNeeded()) return
    val executionData = ComposerDataService.getInstance(project).composerExecutionData
    val composerSettings = ComposerProjectSettings(false, ComposerPackage(packageName), version.takeIf { it != "latest" }, "", executionData)
    ComposerProjectGenerator().generateProject(project, baseDir, composerSettings, module)
    // A web application is the skeleton with Symfony's webapp pack required into it.
    val composerJson = LocalFileSystem.getInstance().refreshAndFindFileByPath(baseDir.path + "/composer.json")
    if (projectType == SymfonyProjectType.WEB_APP && composerJson != null) {
      ComposerRequirePackageAction("webapp", false).act(project, composerJson, "SymfonyProjectGenerator")
    }
    val createGit = settings.createGit.get()
    if (createGit) initGitRepository(baseDir)
    logGeneratedEvent(projectType, version, createGit)
  }

  private fun initGitRepository(baseDir: VirtualFile) {
    try {
      ProcessBuilder("git", "init").directory(File(baseDir.path)).inheritIO().start()
    }
    catch (e: IOException) {
      Logger.getInstance(SymfonyProjectGenerator::class.java).warn("Cannot create a Git repository", e)
    }
  }
}
