/*
 * Shows an icon button in the editor's inspection widget, but only when the editor's file is on
 * the excluded-files list of at least one quality tool type. createAction wraps one
 * AddToExcludedAction and a separator in a group. The group's background-thread update hides
 * everything unless some QualityToolType list contains the file. The inner action runs its own
 * update on the EDT, where it turns itself into a text-less ShowIgnored icon. Its tooltip link
 * removes the file path from every list that holds it.
 */
package com.jetbrains.php.tools.quality

import com.intellij.icons.AllIcons
import com.intellij.ide.HelpTooltip
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.ColorKey
import com.intellij.openapi.editor.markup.InspectionWidgetActionProvider
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.DumbAwareToggleAction
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.registry.Registry
import com.intellij.psi.PsiDocumentManager
import com.intellij.ui.JBColor
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.JBInsets
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.jetbrains.php.PhpBundle
import java.awt.Insets
import javax.swing.JComponent
import javax.swing.plaf.FontUIResource

class QualityToolsExcludedFilesActionProvider : InspectionWidgetActionProvider {

  companion object {
    /**
     * Colour used for the button text. It is read from the editor's colour scheme, and the
     * context-help foreground is the fallback when the scheme defines none.
     */
    val FOREGROUND: ColorKey = ColorKey.createColorKey("ActionButton.iconTextForeground", UIUtil.getContextHelpForeground())
  }

  override fun createAction(editor: Editor): AnAction? {
    val project = editor.project ?: return null
    // Default projects and editors with no project get no widget action at all.
    if (project.isDefault) return null
    return object : DefaultActionGroup(AddToExcludedAction(editor), Separator.create()) {

      override fun getActionUpdateThread() = ActionUpdateThread.BGT

      /**
       * Visibility starts false and turns true only on a match. A missing project, an
       * uninitialised project or an absent editor all leave the group hidden.
       */
      override fun update(e: AnActionEvent) {
        //hide this action
        e.presentation.setEnabledAndVisible(false)

        val eventProject = e.project ?: return
        if (!eventProject.isInitialized) {
          return
        }

        val editorChild = e.getData(CommonDataKeys.EDITOR) ?: return

        val psiDocumentManager = PsiDocumentManager.getInstance(eventProject)
        val psiFile = psiDocumentManager.getPsiFile(editorChild.document)
        val vFile = psiFile?.virtualFile
        // There is no early exit, so a single matching tool type is enough to keep the group
        // visible.
        QualityToolType.getQualityToolTypes().forEach {
          if (it.getQualityToolBlackList(project).containsFile(vFile)) {
            e.presentation.setEnabledAndVisible(true)
          }
        }
      }
    }
  }

  /**
   * A toggle that always reports itself selected and ignores setSelected. Clicking it changes
   * nothing, and only the tooltip link acts.
   */
  private class AddToExcludedAction(private val editor: Editor)
    : DumbAwareToggleAction(PhpBundle.messagePointer("action.quality.tools.provider"),
                            PhpBundle.messagePointer("action.quality.tools.provider.description"),
                            null), CustomComponentAction {

    override fun getActionUpdateThread() = ActionUpdateThread.EDT

    override fun createCustomComponent(presentation: Presentation, place: String): JComponent {
      return object : ActionButtonWithText(this, presentation, place, JBUI.size(18)) {
        override fun iconTextSpace(): Int {
          return JBUI.scale(2)
        }

        /**
         * The rich tooltip is built only when the help-tooltip registry flag is on and a project
         * exists. Otherwise the plain presentation description is used.
         */
        override fun updateToolTipText() {
          val project = editor.project
          val vFile = FileDocumentManager.getInstance().getFile(editor.document)

          if (Registry.`is`("ide.helptooltip.enabled") && project != null) {
            // Disposes any earlier tooltip first, so repeated updates do not stack several
            // tooltips on the button.
            HelpTooltip.dispose(this)
            HelpTooltip()
              .setTitle(PhpBundle.message("action.quality.tools.provider"))
              .setDescription(PhpBundle.message("quality.tools.provider.tooltip"))
              .setLink(PhpBundle.message("remove.from.ignored.list")) {
                QualityToolType.getQualityToolTypes().forEach {
                  val qualityToolBlackList = it.getQualityToolBlackList(project)
                  if (qualityToolBlackList.containsFile(vFile)) {
                    // The path is removed from the existing collection, and the collection is then
                    // assigned back through the filePaths setter rather than only being mutated.
                    qualityToolBlackList.filePaths = qualityToolBlackList.filePaths.also { filter ->
                      vFile?.let { file -> filter.remove(file.path) }
                    }
                  }
                }
              }
              .installOn(this)
          }
          else {
            toolTipText = myPresentation.description
          }
        }

        override fun getInsets(): Insets = JBUI.insets(2)

        /**
         * With the ShowIgnored icon the button gets no extra margin. In any other state it gets 5
         * extra pixels on the right.
         */
        override fun getMargins(): Insets {
          return JBInsets.addInsets(
            super.getMargins(),
            if (myPresentation.icon == AllIcons.RunConfigurations.ShowIgnored) JBInsets.emptyInsets() else JBUI.insetsRight(5)
          )
        }

        override fun updateUI() {
          super.updateUI()
          if (!SystemInfo.isWindows) {
            // Off Windows, the font shrinks by 2 scaled pixels each time the look and feel is
            // reapplied.
            font = FontUIResource(font.deriveFont(font.style, font.size.toFloat() - JBUIScale.scale(2)))
          }
        }
      }
        .also {
          // A lazy colour is resolved on each use, so it follows later changes to the editor's
          // colour scheme.
          it.foreground = JBColor.lazy {
            editor.colorsScheme.getColor(FOREGROUND) ?: FOREGROUND.defaultColor
          }
          if (!SystemInfo.isWindows) {
            it.font = FontUIResource(it.font.deriveFont(it.font.style, it.font.size.toFloat() - JBUIScale.scale(2)))
          }
        }
    }

    override fun isSelected(e: AnActionEvent): Boolean = true
    override fun setSelected(e: AnActionEvent, state: Boolean) = Unit

    /**
     * The first tool type whose list holds the file configures the icon and returns. If none
     * matches, the action is hidden.
     */
    override fun update(e: AnActionEvent) {
      val project = e.project ?: return
      val presentation = e.presentation
      val vFile = FileDocumentManager.getInstance().getFile(editor.document)
      QualityToolType.getQualityToolTypes().forEach {
        if (it.getQualityToolBlackList(project).containsFile(vFile)) {
          presentation.text = null //this action has no text
          presentation.icon = AllIcons.RunConfigurations.ShowIgnored
          presentation.hoveredIcon = null
          return
        }
      }
      presentation.isVisible = false
    }

  }
}
