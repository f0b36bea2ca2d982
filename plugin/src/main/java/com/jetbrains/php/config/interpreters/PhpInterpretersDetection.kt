package com.jetbrains.php.config.interpreters

import com.intellij.openapi.project.Project
import com.jetbrains.php.config.PhpProjectConfigurationFacade
import java.io.File

/**
 * Finds PHP on the PATH and adds it as an interpreter when no interpreter is known yet; when chooseForProject is set
 * and the project has no interpreter chosen, the first known interpreter becomes the project's.
 */
fun findAndConfigureInterpreters(project: Project, chooseForProject: Boolean) {
  val manager = PhpInterpretersManagerImpl.getInstance(project)
  if (manager.interpreters.isEmpty()) {
    val home = System.getenv("PATH").orEmpty().split(File.pathSeparator)
      .firstOrNull { it.isNotEmpty() && File(it, PhpProjectConfigurationFacade.PHP_EXECUTABLE).canExecute() }
    if (home != null) {
      val interpreter = PhpInterpreter()
      interpreter.name = manager.getUniqueName("PHP")
      interpreter.homePath = home
      manager.addInterpreter(interpreter)
    }
  }
  val facade = PhpProjectConfigurationFacade.getInstance(project)
  if (chooseForProject && facade.interpreter == null) {
    manager.interpreters.firstOrNull()?.let { facade.updateSelectedInterpreterName(null, it.name) }
  }
}
