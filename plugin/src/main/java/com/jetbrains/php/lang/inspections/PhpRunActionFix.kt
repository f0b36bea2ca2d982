/*
 * Quick fix that launches the run configuration found for a PSI element with a given executor,
 * defaulting to the plain run executor. The constructor resolves the configuration once to build
 * the fix's label, and the executor supplies the icon. applyFix resolves the configuration again
 * from the problem's element at the moment the fix is used.
 */
package com.jetbrains.php.lang.inspections

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.execution.Executor
import com.intellij.execution.ProgramRunnerUtil
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.actions.ConfigurationContext
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.runners.ExecutionUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Iconable
import com.intellij.psi.PsiElement
import com.intellij.util.ui.UIUtil
import org.jetbrains.annotations.Nls

import javax.swing.Icon

internal open class PhpRunActionFix : LocalQuickFix, Iconable {
  private val myExecutor: Executor
  private val myConfiguration: RunnerAndConfigurationSettings?

  constructor(element: PsiElement) {
    this.myExecutor = DefaultRunExecutor.getRunExecutorInstance()
    this.myConfiguration = ConfigurationContext(element).getConfiguration()
  }

  constructor(
    executor: Executor,
    element: PsiElement,
  ) {
    this.myExecutor = executor
    this.myConfiguration = ConfigurationContext(element).getConfiguration()
  }

  override fun getFamilyName(): @Nls String {
    return UIUtil.removeMnemonic(
      myExecutor.getStartActionText(ProgramRunnerUtil.shortenName(myConfiguration!!.getName(), 0)))
  }

  /**
   * Excluded from batch application, so it runs only when invoked on a single problem.
   */
  override fun availableInBatchMode(): Boolean {
    return false
  }

  override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
    val configurationContext: ConfigurationContext = ConfigurationContext(descriptor.getPsiElement())
    val configuration: RunnerAndConfigurationSettings? = configurationContext.getConfiguration()
    // If no configuration can be derived from the element at this point, the fix does nothing.
    if (configuration == null) return
    ExecutionUtil.runConfiguration(configuration, myExecutor)
  }

  override fun getIcon(flags: Int): Icon {
    return myExecutor.getIcon()
  }

  /**
   * Running a configuration changes no file, so the preview is empty.
   */
  override fun generatePreview(project: Project, previewDescriptor: ProblemDescriptor): IntentionPreviewInfo =
    IntentionPreviewInfo.EMPTY
}
