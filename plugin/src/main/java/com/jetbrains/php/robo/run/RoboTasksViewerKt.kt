/*
 * Supplies task names and task launching for the Robo tool window. getTaskNames returns the
 * built-in commands followed by the class's own task methods, and runTask builds a fresh Robo run
 * configuration for one task name and runs it.
 */
@file:JvmName("RoboTasksViewerKt")

package com.jetbrains.php.robo.run

import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.impl.RunManagerImpl
import com.intellij.execution.impl.RunnerAndConfigurationSettingsImpl
import com.intellij.execution.runners.ExecutionUtil
import com.intellij.openapi.project.Project
import com.jetbrains.php.lang.psi.elements.PhpClass

val PREDEFINED_TASKS = listOf(
        "completion",
        "help",
        "list"
)

fun getTaskNames(roboClass: PhpClass?): List<String> {
    // A null class gives an empty own-task list, so only the three predefined names are returned.
    val ownTasks = roboClass?.ownMethods?.filter {
        RoboRunConfigurationProducer.isRoboTaskMethod(it)
    }?.filter {
        !it.name.isEmpty()
    }?.map {
        RoboRunConfigurationProducer.getTaskName(it)
    }.orEmpty()
    return  PREDEFINED_TASKS + ownTasks
}

fun runTask(taskName: String, project: Project) {
    // Returns without running anything if no Robo class is found among the opened files or it has
    // no containing file.
    val pc = RoboTasksToolWindowFactory.findRoboClassFromOpenedFiles(project) ?: return
    val containingFile = pc.containingFile ?: return
    val runManager: RunManagerImpl = RunManagerImpl.getInstanceImpl(project)
    val configuration: RoboRunConfiguration = RoboRunConfigurationType.getInstance().getConfigurationFactories().first().createTemplateConfiguration(project) as RoboRunConfiguration
    RoboRunConfigurationProducer.setUpConfiguration(configuration, taskName, containingFile)

    val runnerAndConfigurationSettings = RunnerAndConfigurationSettingsImpl(runManager, configuration)
    ExecutionUtil.runConfiguration(runnerAndConfigurationSettings, DefaultRunExecutor.getRunExecutorInstance())
}
