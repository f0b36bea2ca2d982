/*
 * Adds a compact button to the editor's inspection widget that appears only when the open file is
 * on the excluded list of at least one quality tool. The provider wraps the button in a group
 * whose update, run off the UI thread, hides the group unless some tool's list contains the file.
 * The button's own update then shows an icon-only presentation or hides itself. Its help tooltip
 * carries a link that removes the file's path from every tool list that holds it, so both updates
 * hide the button on their next pass.
 */
package com.jetbrains.php.tools.quality

import com.intellij.icons.AllIcons
import com.intellij.ide.HelpTooltip
import com.intellij.ide.ui.UISettings
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText
import com.intellij.openapi.client.ClientSystemInfo
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.ColorKey
import com.intellij.openapi.editor.markup.InspectionWidgetActionProvider
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.DumbAwareToggleAction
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

class QualityToolsExcludedFilesActionProvider: InspectionWidgetActionProvider {
  override fun createAction(editor: Editor): AnAction? {
    val project = editor.project
    // No widget action is created for editors without a project or in the default project, because
    // the excluded lists are looked up per project.
    if (project == null || project.isDefault) return null
    return object: DefaultActionGroup(AddToExcludedAction(editor), Separator.create()) {
      override fun update(e: AnActionEvent) {
        // The group starts hidden and becomes visible once any tool's list contains the file;
        // later matches leave it visible.
        e.presentation.setEnabledAndVisible(false)
        val eventProject = e.project ?: return
        if (!eventProject.isInitialized) return
        val updatedEditor = e.getData(CommonDataKeys.EDITOR) ?: return
        val psiFile = PsiDocumentManager.getInstance(eventProject).getPsiFile(updatedEditor.document)
        val currentFile = psiFile?.virtualFile
        for (type in QualityToolType.getQualityToolTypes()) {
          if (type.getQualityToolBlackList(project).containsFile(currentFile)) {
            e.presentation.setEnabledAndVisible(true)
          }
        }
      }

      /**
       * Runs on a background thread because it resolves the PSI file for the editor's document.
       */
      override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.BGT
      }
    }
  }

  private class AddToExcludedAction(private val editor: Editor) :
    DumbAwareToggleAction(
      PhpBundle.messagePointer("action.quality.tools.provider"),
      PhpBundle.messagePointer("action.quality.tools.provider.description"),
      null
    ), CustomComponentAction {

    /**
     * The button's update runs on the UI thread, where it reads the editor's document.
     */
    override fun getActionUpdateThread(): ActionUpdateThread {
      return ActionUpdateThread.EDT
    }

    override fun createCustomComponent(presentation: Presentation, place: String): JComponent {
      val button: ActionButtonWithText =
        object : ActionButtonWithText(this, presentation, place, JBUI.size(18)) {

          override fun iconTextSpace(): Int {
            return JBUI.scale(2)
          }

          override fun getInsets(): Insets {
            return JBUI.insets(2)
          }

          // Adds 5 pixels on the right unless the ignored icon is shown, and update sets that icon
          // whenever it keeps the button visible.
          override fun getMargins(): Insets {
            return JBInsets.addInsets(
              super.getMargins(), if (myPresentation.icon == AllIcons.RunConfigurations.ShowIgnored) JBInsets.emptyInsets() else JBUI.insetsRight(5)
            )
          }

          override fun updateToolTipText() {
            val project = this@AddToExcludedAction.editor.project
            val document = FileDocumentManager.getInstance().getFile(this@AddToExcludedAction.editor.document)
            // The rich tooltip with the removal link is used only when a project exists and help
            // tooltips are enabled; otherwise the plain description is set. Disposing first
            // replaces any tooltip installed by an earlier call.
            if (project != null && UISettings.isIdeHelpTooltipEnabled()) {
              HelpTooltip.dispose(this)
              HelpTooltip()
                .setTitle(PhpBundle.message("action.quality.tools.provider"))
                .setDescription(PhpBundle.message("quality.tools.provider.tooltip"))
                .setLink(PhpBundle.message("remove.from.ignored.list")) {
                  // Drop the current file from the excluded list of every quality tool
                  for (type in QualityToolType.getQualityToolTypes()) {
                    val qualityToolBlackList = type.getQualityToolBlackList(project)
                    if (qualityToolBlackList.containsFile(document)) {
                      val filePaths: MutableList<String> = qualityToolBlackList.filePaths
                      if (document != null) {
                        filePaths.remove(document.path)
                      }
                      // Writes the edited list back through the filePaths setter rather than
                      // relying only on the in-place removal.
                      qualityToolBlackList.filePaths = filePaths
                    }
                  }
                }
                .installOn(this)
            }
            else {
              this.setToolTipText(myPresentation.description)
            }
          }

          override fun updateUI() {
            super.updateUI()
            // On non-Windows systems the font is reduced by 2 scaled pixels, for example from 13
            // to 11 at scale 1. Repeating this after super.updateUI reapplies the reduction when
            // the look and feel resets the font.
            if (!ClientSystemInfo.isWindows()) {
              font = FontUIResource(font.deriveFont(font.style, font.size.toFloat() - JBUIScale.scale(2)))
            }
          }
        }

      // Resolved lazily so the color follows the editor's current scheme: first the scheme's value
      // for FOREGROUND, then the key's default, then the inactive text color.
      button.setForeground(JBColor.lazy {
        var color = editor.colorsScheme.getColor(FOREGROUND)
        if (color == null) {
          color = FOREGROUND.defaultColor
          if (color == null) {
            color = UIUtil.getInactiveTextColor()
          }
        }
        color!!
      })

      if (!ClientSystemInfo.isWindows()) {
        button.setFont(FontUIResource(button.font.deriveFont(button.font.style, button.font.size.toFloat() - JBUIScale.scale(2))))
      }
      return button
    }

    override fun isSelected(e: AnActionEvent): Boolean {
      return true
    }

    override fun setSelected(e: AnActionEvent, state: Boolean) {
    }

    /**
     * When any tool excludes the file, the button shows only the ignored icon, with no text or
     * hover icon; if none does, it is hidden.
     */
    override fun update(e: AnActionEvent) {
      val project = e.project ?: return
      val presentation: Presentation = e.presentation
      val file = FileDocumentManager.getInstance().getFile(editor.document)
      val qualityToolTypes = QualityToolType.getQualityToolTypes()
      for (type in qualityToolTypes) {
        val qualityToolBlackList = type.getQualityToolBlackList(project)
        if (qualityToolBlackList.containsFile(file)) {
          presentation.setText(null as String?)
          presentation.setIcon(AllIcons.RunConfigurations.ShowIgnored)
          presentation.setHoveredIcon(null)
          return
        }
      }
      presentation.setVisible(false)
    }
  }

  companion object {
    /**
     * Key under which a color scheme can override the button's text color, defaulting to the
     * context help foreground.
     */
    val FOREGROUND: ColorKey = ColorKey.createColorKey("ActionButton.iconTextForeground", UIUtil.getContextHelpForeground())
  }
}
