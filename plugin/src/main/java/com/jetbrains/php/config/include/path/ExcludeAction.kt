package com.jetbrains.php.config.include.path

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.php.PhpBundle

/**
 * Toggles the exclusion of the selected folders that lie inside an included path; like the add and
 * remove actions of the view, undoing an edit of this session drops it instead of recording another.
 */
internal class ExcludeAction(private val tree: PhpIncludeFileTree, private val model: PhpIncludePathsModel)
  : AnAction(PhpBundle.message("php.include.path.action.exclude.text"),
             PhpBundle.message("php.include.path.action.exclude.description"),
             AllIcons.Modules.AddExcludedRoot) {
  override fun actionPerformed(e: AnActionEvent) {
    excludable().forEach { path ->
      if (model.allExcludedPaths.contains(path)) {
        if (!model.addedExcludedPaths.remove(path)) model.removedExcludedPaths.add(path)
      }
      else if (!model.removedExcludedPaths.remove(path)) {
        model.addedExcludedPaths.add(path)
      }
    }
    tree.repaintSelected()
  }

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = excludable().isNotEmpty()
  }

  override fun getActionUpdateThread() = ActionUpdateThread.EDT

  private fun excludable(): List<String> =
    tree.selectedFiles().filter { it.isDirectory && model.isUnderIncluded(it.path, true) }.map { it.path }
}
