/*
 * Shows a project's PHP include paths as a flat list in which each include path is followed by its
 * own indented exclude paths, with toolbar actions to add and remove folders and to add excludes
 * under one include. All edits go to a PhpIncludePathsModel, and repaint then rebuilds the Swing
 * list model from the model's paths. Selection-dependent actions read the list selection, and
 * removal restores a nearby selection after the rebuild. The ConfigurableForm methods pass
 * isModified, apply and reset on to the model, and reset also redraws the list.
 */
package com.jetbrains.php.config.include.path

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.TreeUIHelper
import com.intellij.ui.components.JBList
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.speedSearch.SpeedSearchUtil
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.util.ConfigurableForm
import java.awt.Component
import java.awt.Font
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.nio.file.Path
import javax.swing.DefaultListModel
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.ListCellRenderer
import javax.swing.ToolTipManager
import kotlin.math.min

class PhpIncludePathsView(private val project: Project) : ConfigurableForm {

  private val model = PhpIncludePathsModel(project)

  /**
   * Holds only display rows; repaint clears and refills it from the model after each change.
   */
  private val listModel = DefaultListModel<PathItem>()
  private val pathList: JBList<PathItem> = JBList(listModel).apply {
    cellRenderer = PathItemRenderer()
    ToolTipManager.sharedInstance().registerComponent(this)
    // Speed search matches on the same path string the renderer shows, so the highlighted text
    // lines up with what is typed.
    TreeUIHelper.getInstance().installListSpeedSearch(this) { pathString(it.path) }
    addKeyListener(object : KeyAdapter() {
      override fun keyPressed(e: KeyEvent) {
        // Enter opens the exclude chooser only when exactly one include row is selected; the event
        // is consumed so the keystroke goes no further.
        if (e.keyCode == KeyEvent.VK_ENTER) {
          e.consume()
          val selected = selectedValuesList
          if (selected.size == 1) {
            val selectedItem = selected[0]
            if (selectedItem is IncludePathItem) {
              addExcludes(selectedItem.path)
            }
          }
        }
      }
    })
  }

  /**
   * Toolbar action that adds excludes under the selected include path.
   */
  private val excludeToolBarAction: AnAction = object : AnAction(PhpBundle.message("php.include.path.action.exclude.text"),
                                                                 PhpBundle.message("php.include.path.action.exclude.description"),
                                                                 AllIcons.Modules.AddExcludedRoot) {
    override fun actionPerformed(e: AnActionEvent) {
      // The safe cast means an exclude row or an empty selection does nothing, even if the action
      // runs despite update having disabled it.
      val item = pathList.selectedValue as? IncludePathItem ?: return
      addExcludes(item.path)
    }

    override fun update(e: AnActionEvent) {
      super.update(e)
      // Enabled only for a single selection that is an include row.
      e.presentation.isEnabled = pathList.selectedValuesList.size == 1 && pathList.selectedValue is IncludePathItem
    }

    // Runs update on the EDT because it reads the Swing list selection.
    override fun getActionUpdateThread() = ActionUpdateThread.EDT
  }.apply {
    // The shortcut is registered on the list, so it only fires while the list has focus.
    registerCustomShortcutSet(CustomShortcutSet.fromString("meta M"), pathList)
  }

  private val dialogPanel = panel {
    row {
      val decoratedPanel = ToolbarDecorator.createDecorator(pathList)
        .setAddAction { addIncludes() }
        .setAddIcon(AllIcons.ToolbarDecorator.AddFolder)
        .setAddActionName(PhpBundle.message("php.include.path.action.add.text"))
        .setRemoveAction { removeAction() }
        .setRemoveActionUpdater { isRemoveActionAvailable() }
        .setMoveUpAction(null)
        .setMoveDownAction(null)
        .addExtraActions(excludeToolBarAction)
        .createPanel()
      cell(decoratedPanel).align(Align.FILL)
    }.resizableRow()
  }

  /**
   * Removes every selected row, sending include rows and exclude rows to their own model calls,
   * then reselects a row near the old position.
   */
  private fun removeAction() {
    // Captured before removal, because repaint clears the list and its selection.
    val selectedIndices = pathList.selectedIndices
    // PathItem is sealed with two subclasses, so the second half holds only ExcludePathItem rows.
    val (includeItems, excludeItems) = pathList.selectedValuesList.partition { it is IncludePathItem }
    if (includeItems.isNotEmpty()) {
      dropIncludes(includeItems.filterIsInstance<IncludePathItem>())
    }
    if (excludeItems.isNotEmpty()) {
      dropExcludes(excludeItems.filterIsInstance<ExcludePathItem>())
    }

    // The old first index is clamped to the new last row. For example, selecting rows 2 and 3 of 5
    // and removing them leaves 3 rows, so min(2, 2) selects row 2. The guard skips this when the
    // list is now empty.
    if (selectedIndices.isNotEmpty() && listModel.size > 0) {
      val nextIndex = min(selectedIndices[0], listModel.size - 1)
      pathList.setSelectedIndex(nextIndex)
      pathList.requestFocus()
    }
  }

  private fun isRemoveActionAvailable(): Boolean {
    return pathList.selectedValue != null
  }

  private fun addIncludes() {
    // The chooser starts in the guessed project directory and allows several folders at once.
    val chosenDirs = FileChooser.chooseFiles(FileChooserDescriptorFactory.multiDirs(), dialogPanel, project, ProjectUtil.guessProjectDir(project))
    val destination = chosenDirs.map { it.toNioPath() }
    // Redraws only when the model reports that something changed.
    if (model.addIncludes(destination)) {
      repaint()
    }
  }

  /**
   * Lets the user pick folders to exclude under the given include; the chooser opens at that
   * include folder, or with no preselection if the local file system cannot find it.
   */
  internal fun addExcludes(include: Path) {
    val vf = LocalFileSystem.getInstance().findFileByNioFile(include)
    val chosenDirs = FileChooser.chooseFiles(FileChooserDescriptorFactory.multiDirs(), dialogPanel, project, vf)
    val destination = chosenDirs.map { it.toNioPath() }
    if (model.addExcludes(include, destination)) {
      repaint()
    }
  }

  /**
   * Removes each include from the model one at a time, then redraws once.
   */
  private fun dropIncludes(includes: List<IncludePathItem>) {
    includes.forEach {
      model.dropInclude(it.path)
    }
    repaint()
  }

  /**
   * Each exclude is dropped together with its parentInclude, because an exclude belongs to one
   * include.
   */
  private fun dropExcludes(excludes: List<ExcludePathItem>) {
    excludes.forEach {
      model.dropExclude(it.parentInclude, it.path)
    }
    repaint()
  }

  override fun getComponent(): JComponent = dialogPanel

  override fun isModified(): Boolean = model.modified

  override fun apply() = model.apply()

  /**
   * Redraws after the model reset so the list shows the restored paths.
   */
  override fun reset() {
    model.reset()
    repaint()
  }

  /**
   * Rebuilds the whole list from model.paths rather than patching single rows.
   */
  private fun repaint() {
    listModel.clear()
    val paths = model.paths
    val result = ArrayList<PathItem>()

    // Each include is followed by its own excludes
    paths.forEach { (include, excludes) ->
      result.add(IncludePathItem(include))
      excludes.mapTo(result) { ExcludePathItem(it, include) }
    }

    listModel.addAll(result.toList())
  }

  sealed class PathItem {
    abstract val path: Path
  }

  class IncludePathItem(override val path: Path) : PathItem()

  /**
   * parentInclude records which include this exclude row belongs to, so removal can tell the model
   * which include to drop it from.
   */
  class ExcludePathItem(override val path: Path, val parentInclude: Path) : PathItem()

  private class PathItemRenderer : ListCellRenderer<PathItem> {

    /**
     * Builds a new component for each cell, using the list's selection or normal colours. Exclude
     * rows are indented by four spaces and drawn with their own colour and icon. Speed-search
     * matches are then highlighted on top.
     */
    override fun getListCellRendererComponent(list: JList<out PathItem>, value: PathItem, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
      val component = SimpleColoredComponent()
      component.isOpaque = true
      if (isSelected) {
        component.background = list.selectionBackground
        component.foreground = list.selectionForeground
      } else {
        component.background = list.background
        component.foreground = list.foreground
      }
      val pathStr = pathString(value.path)

      when(value) {
        is IncludePathItem -> component.append(pathStr, SimpleTextAttributes(Font.PLAIN, includeColor))
        is ExcludePathItem -> component.apply {
          append("    ")
          append(pathStr, SimpleTextAttributes(Font.PLAIN, excludeColor))
        }
      }

      component.icon = if (value is ExcludePathItem) excludeIconWithTooltip else includeIconWithTooltip
      SpeedSearchUtil.applySpeedSearchHighlighting(list, component, false, isSelected)
      return component
    }

  }
}
