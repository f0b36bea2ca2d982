/*
 * Dialog for extracting a PHP function and its related functions into a new class. The user picks
 * a namespace and target directory through the PSR namespace panel, types a class name, and ticks
 * which functions to move. The same validation drives both the live inline check (doValidate) and
 * the final check in doAction. Once that check passes, the typed name and the checked function
 * infos are handed to PhpExtractFunctionsToClassProcessor. The processor gets a file configuration
 * for "<class name>.php" in the selected directory, and invokeRefactoring runs it.
 */
package com.jetbrains.php.refactoring.extractClass

import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiFileSystemItem
import com.intellij.refactoring.ui.RefactoringDialog
import com.intellij.refactoring.util.CommonRefactoringUtil
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.LabelPosition
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.JBUI
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.lang.psi.elements.Function
import com.jetbrains.php.refactoring.PhpFileCreationInfo
import com.jetbrains.php.refactoring.PhpNameUtil
import com.jetbrains.php.refactoring.validation.PhpFilePathValidationException
import com.jetbrains.php.roots.ui.PhpPsrNamespacePanel

import java.awt.Dimension

import javax.swing.JComponent

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class PhpExtractFunctionsToClassDialog(
  function: Function, functionInfos: List<PhpFunctionInfo>) : RefactoringDialog(function.project, false) {

  private val mySelectedMember: Function = function
  private val myClassNameToTextField: JBTextField = JBTextField()
  /**
   * The panel starts with an empty namespace and is anchored to the selected function's containing
   * file. Its lifetime is tied to the dialog through Disposer in init.
   */
  private val myPsrNamespacePanel = PhpPsrNamespacePanel(mySelectedMember.project, "",
    mySelectedMember.containingFile as PsiFileSystemItem,
    JBUI.insets(2))
  private var myFunctionInfos: List<PhpFunctionInfo> = functionInfos
  private val mySelectedMembersPanel =
    PhpFunctionSelectionPanel(PhpBundle.message("functions.to.be.extracted"), myFunctionInfos, null)


  /**
   * Property initializers run before this block, so every component already exists when init()
   * builds the UI through createCenterPanel. init() stays last for that reason.
   */
  init {
    mySelectedMembersPanel.minimumSize = Dimension(-1, 200)
    title = PhpBundle.message("refactoring.extract.class.extract.to.class")
    Disposer.register(disposable, myPsrNamespacePanel)
    init()
  }

  /**
   * This constructor's body runs after the primary constructor, including init(). The prefilled
   * class name and namespace therefore overwrite fields that are already on screen.
   */
  constructor(myClassName: String, myNamespace: String, function: Function, functionInfos: List<PhpFunctionInfo>) : this(function, functionInfos) {
    myClassNameToTextField.text = myClassName
    myPsrNamespacePanel.namespaceField.editorTextField.text = myNamespace
  }

  override fun getPreferredFocusedComponent(): JComponent {
    return myClassNameToTextField
  }

  override fun getHelpId(): String {
    return "refactorj.extractClass"
  }

  /**
   * Validation is repeated here so that a click that bypasses the inline check still stops on the
   * first error. In that case an error dialog is shown instead of running the processor.
   */
  override fun doAction() {
    val error = findValidationError()
    if (error != null) {
      CommonRefactoringUtil.showErrorMessage(title, error.message, helpId, myProject)
      return
    }

    try {
      val processor = PhpExtractFunctionsToClassProcessor(
        mySelectedMember.project,
        selectedMemberInfos,
        myClassNameToTextField.text,
        myPsrNamespacePanel.namespaceName,
        PhpFileCreationInfo.generateConfiguration(myProject, myPsrNamespacePanel.selectedDirectory, myClassNameToTextField.text + ".php")
      )

      invokeRefactoring(processor)
    }
    catch (e: PhpFilePathValidationException) {
      // A path problem raised while building the file configuration or the processor is reported
      // as an error dialog, and invokeRefactoring is not reached.
      showErrorMessage(e.message!!)
    }
  }

  private fun showErrorMessage(@NlsContexts.DialogMessage message: String) {
    CommonRefactoringUtil.showErrorMessage(title, message, helpId, myProject)
  }

  /**
   * The filter is re-evaluated on every read, so it reflects the checkboxes at the moment doAction
   * builds the processor. It yields an empty list when nothing is checked.
   */
  private val selectedMemberInfos: List<PhpFunctionInfo>
    get() = myFunctionInfos.filter { obj: PhpFunctionInfo -> obj.isChecked() }

  override fun createCenterPanel(): JComponent {
    return panel {
      row {
        cell(myPsrNamespacePanel).align(AlignX.FILL)
      }
      row {
        cell(myClassNameToTextField).label(PhpBundle.message("refactoring.extract.class.dialog.class"), LabelPosition.TOP).align(AlignX.FILL)
      }
      row {
        cell(mySelectedMembersPanel).align(Align.FILL)
      }.resizableRow()
    }
  }

  public override fun doValidate(): ValidationInfo? {
    return findValidationError()
  }

  /**
   * Returning false turns off the dialog's default postponement of validation, so errors can show
   * as soon as the fields are checked.
   */
  override fun postponeValidation(): Boolean {
    return false
  }

  /**
   * The class name is checked first, so an invalid name is reported even when the namespace is
   * also bad. An empty namespace skips the namespace check entirely. A non-empty one such as
   * "App\Util" is checked against the project's current PHP language level.
   */
  private fun findValidationError(): ValidationInfo? {
    val namespaceName: String = myPsrNamespacePanel.namespaceName
    val className: String = myClassNameToTextField.text
    if (!PhpNameUtil.isValidClassName(className)) {
      return ValidationInfo(PhpBundle.message("validation.class.not.valid.name", className), myClassNameToTextField)
    }
    if (StringUtil.isNotEmpty(namespaceName) && !PhpNameUtil.isValidNamespaceFullName(namespaceName, PhpLanguageLevel.current(project))) {
      return ValidationInfo(
        PhpBundle.message("refactoring.common.validation.namespace.name", namespaceName),
        myPsrNamespacePanel.namespaceField
      )
    }
    return null
  }
}
