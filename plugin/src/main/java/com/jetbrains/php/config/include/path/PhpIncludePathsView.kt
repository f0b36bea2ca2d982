/*
 * Shows PHP include paths in a PhpIncludeFileTree and records the user's edits as pending added
 * and removed sets of include and exclude paths in PhpIncludePathsModel. Adding or removing a path
 * first cancels a matching pending change in the opposite set, and only otherwise records a new
 * one. isModified is true while any of the four pending sets is non-empty. apply writes the
 * model's full include and exclude lists to PhpIncludePathManager and then clears the model. reset
 * only clears the model.
 */
package com.jetbrains.php.config.include.path

import com.intellij.icons.AllIcons
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.config.library.PhpIncludePathManager
import com.jetbrains.php.util.ConfigurableForm
import javax.swing.JComponent
import javax.swing.JTree

class PhpIncludePathsView(private val project: Project) : ConfigurableForm {
  /**
   * Computed once when the view is built and used as the starting folder for the add chooser.
   */
  private val projectDir = ProjectUtil.guessProjectDir(project)
  private val model = PhpIncludePathsModel(project)
  private val tree = PhpIncludeFileTree(model)
  private val component: DialogPanel = panel {
    row {
      cell(ToolbarDecorator.createDecorator(tree.getComponent() as JTree)
             .setAddAction { addAction() }
             .setAddIcon(AllIcons.ToolbarDecorator.AddFolder)
             .setAddActionName(PhpBundle.message("php.include.path.action.add.text"))
             .setRemoveAction { removeAction() }
             .setRemoveActionUpdater { isRemoveActionAvailable() }
             .addExtraActions(ExcludeAction(tree, model))
             .createPanel()
      ).align(AlignX.FILL)
    }
  }

  /**
   * Remove is offered when any selected tree file is an included path or an invalid path.
   */
  private fun isRemoveActionAvailable(): Boolean {
    val includedPaths = model.allIncludedPaths
    val invalidPaths = model.invalidPaths
    return tree.selectedFiles().any { includedPaths.contains(it.path) || invalidPaths.contains(it.path) }
  }

  private fun addAction() {
    val addedDirectories = mutableListOf<VirtualFile>()
    val descriptor = FileChooserDescriptorFactory.createMultipleFoldersDescriptor()
    FileChooser.chooseFiles(descriptor, project, tree.getComponent(), projectDir) { dirs ->
      addedDirectories.addAll(dirs)
    }
    if (addedDirectories.isNotEmpty()) {
      addedDirectories.map { it.path }.forEach { addedDir ->
        if (!model.removedIncludePaths.remove(addedDir)) {
          model.addedIncludePaths.add(addedDir)
        }
      }
      model.updateBasePath()
      tree.update()
      tree.promiseExpandMarkedNodes()
    }
  }

  /**
   * For each selected path, a pending add is undone if there is one; otherwise a removal is
   * recorded. An exclude is handled this way only when the path is both invalid and excluded, but
   * every selected path then goes through the include step.
   */
  private fun removeAction() {
    val invalidPaths = model.invalidPaths
    tree.selectedFiles().map { it.path }.forEach { selected ->
      if (invalidPaths.contains(selected) && model.allExcludedPaths.contains(selected)
      ) {
        if (!model.addedExcludedPaths.remove(selected)) {
          model.removedExcludedPaths.add(selected)
        }
      }
      if (!model.addedIncludePaths.remove(selected)) {
        model.removedIncludePaths.add(selected)
      }
    }

    tree.update()
    tree.promiseExpandMarkedNodes()
  }

  override fun getComponent(): JComponent {
    return component
  }

  override fun isModified(): Boolean {
    return model.addedIncludePaths.isNotEmpty() || model.removedIncludePaths.isNotEmpty()
           || model.addedExcludedPaths.isNotEmpty() || model.removedExcludedPaths.isNotEmpty()
  }

  /**
   * Writes the complete include and exclude lists, not just the pending changes, then clears the
   * pending sets so isModified becomes false.
   */
  override fun apply() {
    PhpIncludePathManager.getInstance(project).setIncludePath(model.allIncludedPaths.toList())
    PhpIncludePathManager.getInstance(project).setExcludePath(model.allExcludedPaths.toList())
    model.clear()
  }

  override fun reset() {
    model.clear()
  }
}
