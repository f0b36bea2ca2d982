/*
 * Edits a list of Composer JSON files in a one-column table. The first row is the main config and
 * every later row is a sub-project config. reset loads the rows from ComposerConfigManager. apply
 * writes row 0's path to ComposerDataService and the remaining rows back to ComposerConfigManager.
 * isModified compares the rows with what the manager holds. The add, edit and remove actions each
 * log an event through PhpComposerFilesViewCollector. Add and edit reject a file already in the
 * table and show an error balloon instead.
 */
package com.jetbrains.php.config

import com.intellij.openapi.Disposable
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.ColoredTableCellRenderer
import com.intellij.ui.TableUtil
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.table.TableView
import com.intellij.util.ui.ColumnInfo
import com.intellij.util.ui.ListTableModel
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.composer.ComposerDataService
import com.jetbrains.php.composer.configData.ComposerConfigManager
import com.jetbrains.php.util.ConfigurableForm
import org.jetbrains.annotations.Nls
import java.awt.Component
import java.awt.Point
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.table.TableCellRenderer

internal class PhpComposerFilesView(private val project: Project,
                                    private val parentDisposable: Disposable) : ConfigurableForm {
  /**
   * Worked out once at construction. It is the chooser's starting folder and the base for the
   * relative paths shown in the table.
   */
  private val projectDir: VirtualFile? = project.guessProjectDir()
  private val tableView: TableView<VirtualFile> = TableView<VirtualFile>()
    .apply {
      // The single column has an empty header and shows each file as a relative path.
      setModelAndUpdateColumns(ListTableModel(ComposerColumnInfo(projectDir)))
      showGrid = false
    }
  private val toolbarDecorator: ToolbarDecorator = ToolbarDecorator.createDecorator(tableView, null)
    .apply {
      // The chosen file is appended at the end, so it becomes a sub-project unless the table was
      // empty. In that case it lands in row 0 and is saved as the main config.
      setAddAction {
        PhpComposerFilesViewCollector.logAddEvent()
        chooseComposerFile(projectDir)?.let { tableView.listTableModel.addRow(it) }
      }
      // Rows cannot be moved, so a sub-project reaches the main slot only when the rows above it
      // are removed.
      disableUpDownActions()
      // Edit always replaces row 0, whatever else is selected. The updater below enables it only
      // when row 0 is selected.
      setEditAction {
        PhpComposerFilesViewCollector.logEditEvent()
        chooseComposerFile(projectDir)?.let {
          // Removing and then reinserting at index 0 keeps the new file in the main slot. The
          // duplicate check runs before the removal, so picking the current main file again is
          // rejected.
          tableView.listTableModel.removeRow(0)
          tableView.listTableModel.insertRow(0, it)
        }
      }
      setRemoveAction {
        PhpComposerFilesViewCollector.logRemoveEvent()
        // Removes every selected row. If row 0 goes, the next row becomes the main config on
        // apply.
        TableUtil.removeSelectedItems(tableView)
      }
      setEditActionUpdater {
        tableView.selectedRow == 0
      }
    }
  private val component: JPanel = toolbarDecorator.createPanel()

  override fun getComponent(): JComponent = component

  override fun reset() {
    val projectDir1 = project.guessProjectDir()
    val configManager = ComposerConfigManager.getInstance(project)
    val mainConfig = configManager.getMainConfig()
    // Sorted by displayed path, so "a/composer.json" comes before "b/composer.json". The main
    // config is still placed first, ahead of them.
    val subProjectConfigs = configManager.getSubProjectConfigs().sortedBy { getRelativePath(it, projectDir1) }
    val items = ArrayList<VirtualFile>()
    // With no main config, the first sub-project lands in row 0 and would be saved as the main
    // config on apply.
    if (mainConfig != null) {
      items.add(mainConfig)
    }
    items.addAll(subProjectConfigs)
    tableView.listTableModel.items = items
  }

  override fun apply() {
    val allConfigs = getComposerConfigs()
    // Null when the table is empty. In that case null is passed on as the main config path.
    val mainConfigPath: String? = allConfigs.firstOrNull()?.path
    val composerDataService = ComposerDataService.getInstance(project)
    // Only the path changes here. The current library-update flag is passed back unchanged.
    composerDataService.setConfigPathAndLibraryUpdateStatus(mainConfigPath, composerDataService.isUpdateLibrary)
    val subProjectConfigs = allConfigs.drop(1)
    ComposerConfigManager.getInstance(project).setSubProjectConfigs(subProjectConfigs)
  }

  override fun isModified(): Boolean {
    val configManager = ComposerConfigManager.getInstance(project)
    val configuredConfigs = configManager.getAllConfigs()
    // When no main config is stored, the row-0 check is skipped and only set equality counts.
    val mainConfig = configManager.getMainConfig()
    val currentConfigs = getComposerConfigs().toSet()
    // Compared as sets, so reordering sub-project rows alone is not reported as a change; a
    // different file in the main config slot is.
    return configuredConfigs.size != currentConfigs.size || !currentConfigs.containsAll(configuredConfigs) ||
           (mainConfig != null && getComposerConfigs().firstOrNull() != mainConfig)
  }

  private fun getComposerConfigs() = tableView.listTableModel.items

  /**
   * Accepts a single .json file and starts browsing in the project folder. Returns null if the
   * user cancels or picks a duplicate.
   */
  private fun chooseComposerFile(projectDir: VirtualFile?): VirtualFile? {
    val fileChooserDescriptor = FileChooserDescriptorFactory.createSingleFileDescriptor("json")
    val chosenFile = FileChooser.chooseFile(fileChooserDescriptor, tableView, project, projectDir) ?: return null
    // Checked against every row, including the one an edit is about to replace.
    if (chosenFile in getComposerConfigs()) {
      val message = PhpBundle.message("php.project.configurable.composer.duplicate.configurations")
      showErrorBalloon(message, component)
      return null
    }

    return chosenFile
  }

  /**
   * The balloon is disposed with parentDisposable, fades after 5000 ms and opens below the
   * top-left corner of the panel.
   */
  private fun showErrorBalloon(message: @Nls String, component: JComponent) {
    JBPopupFactory.getInstance().createHtmlTextBalloonBuilder(message, MessageType.ERROR, null)
      .setDisposable(parentDisposable)
      .setFadeoutTime(5000.toLong())
      .createBalloon()
      .show(RelativePoint(component, Point(0, 0)), Balloon.Position.below)
  }

  internal class ComposerColumnInfo(private val projectDir: VirtualFile?) : ColumnInfo<VirtualFile, String>("") {
    private val myRenderer: TableCellRenderer = object : ColoredTableCellRenderer() {
      override fun customizeCellRenderer(table: JTable, value: Any?, selected: Boolean, hasFocus: Boolean, row: Int, column: Int) {
        // A null cell value is drawn as empty text.
        append(value?.toString() ?: "")
      }
    }

    override fun valueOf(item: VirtualFile?): String = getRelativePath(item, projectDir)

    override fun getRenderer(ref: VirtualFile?): TableCellRenderer = myRenderer
  }
}

/** The file's path relative to the project folder where it lies inside it, else its full path. */
private fun getRelativePath(file: VirtualFile?, projectDir: VirtualFile?): String {
  if (file == null) return ""
  // With projectDir /p, the file /p/lib/composer.json shows as "lib/composer.json", while a file
  // outside /p shows its full path.
  return projectDir?.let { VfsUtilCore.getRelativePath(file, it, '/') } ?: file.path
}
