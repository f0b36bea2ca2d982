/*
 * A refactoring dialog in which the user picks members of a PHP class, names a new class and
 * chooses its namespace and directory, then runs PhpExtractMembersToClassProcessor on that input.
 * The init block builds every Swing component before calling init(), which lays them out through
 * createCenterPanel. Edits to the class name field and changes in the member table both re-render
 * a text preview of the new class. findValidationError serves both live validation and a final
 * check in doAction. Statistics pairs gathered from construction on are logged once, when the
 * dialog is confirmed or cancelled.
 */
package com.jetbrains.php.refactoring.extractClass

import com.intellij.internal.statistic.eventLog.events.EventPair
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFileSystemItem
import com.intellij.refactoring.ui.MemberSelectionPanelBase
import com.intellij.refactoring.ui.RefactoringDialog
import com.intellij.refactoring.util.CommonRefactoringUtil
import com.intellij.ui.SeparatorFactory
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBTextField
import com.intellij.ui.layout.panel
import com.intellij.util.ui.JBUI
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.lang.PhpFileType
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.Field
import com.jetbrains.php.lang.psi.elements.Method
import com.jetbrains.php.lang.psi.elements.ParameterList
import com.jetbrains.php.lang.psi.elements.PhpClass
import com.jetbrains.php.lang.psi.elements.PhpClassMember
import com.jetbrains.php.refactoring.PhpFileCreationInfo
import com.jetbrains.php.refactoring.PhpMemberInfo
import com.jetbrains.php.refactoring.PhpNameUtil
import com.jetbrains.php.refactoring.extractClass.ui.PhpClassSignaturePreview
import com.jetbrains.php.refactoring.extractClass.ui.PhpMemberModelInfo
import com.jetbrains.php.refactoring.ui.PhpMemberSelectionTable
import com.jetbrains.php.refactoring.validation.PhpFilePathValidationException
import com.jetbrains.php.roots.ui.PhpPsrNamespacePanel

import java.awt.BorderLayout
import java.awt.Dimension

import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

class PhpExtractMembersToClassDialog(
  initialMember: PhpClassMember,
  memberInfos: List<PhpMemberInfo>
) : RefactoringDialog(initialMember.project, false) {

  private val mySelectedMember: PhpClassMember
  /**
   * Nullable, yet doAction and findValidationError dereference it with !!, so the initial member
   * is expected to sit inside a class.
   */
  private val myContainingClass: PhpClass?

  private var myPsrNamespacePanel: PhpPsrNamespacePanel

  private var mySelectedMembersPanel: MemberSelectionPanelBase<PhpClassMember, PhpMemberInfo, PhpMemberSelectionTable>

  /**
   * Its state is passed to the processor as the generate-accessors flag and is also logged on
   * confirm.
   */
  var myGenerateAccessors: JCheckBox

  private var myMemberInfos: List<PhpMemberInfo>
  private var myExtractClassPreview: PhpClassSignaturePreview
  private val myClassToPanel: JPanel
  private var myClassNameToTextField: JBTextField
  /**
   * Seeded in init with the total and preselected member counts; the confirm and cancel handlers
   * append outcome pairs and log the whole list.
   */
  private val myStatisticsData: MutableList<EventPair<*>>
  /**
   * Only the (memberInfos, invokedExplicitly) constructor overrides this default of true.
   */
  private var myInvokedExplicitly = true


  /**
   * Builds text such as "class Foo{\n" + member lines + "\n}" from the current field text and the
   * checked members.
   */
  private fun updateSignaturePreview() {
    myExtractClassPreview.signature = "class ${myClassNameToTextField.text}{" + "\n" + getMembersPreviewString() + "\n}"
  }

  /**
   * Validates again before running the processor and shows any error as a message box instead of
   * proceeding.
   */
  override fun doAction() {
    val error = findValidationError()
    if (error != null) {
      CommonRefactoringUtil.showErrorMessage(title, error.message, helpId, myProject)
      return
    }

    try {
      // The new file is configured in the selected directory under the class name plus ".php", so
      // class "Foo" gives "Foo.php".
      invokeRefactoring(PhpExtractMembersToClassProcessor(mySelectedMember.project, myContainingClass!!, selectedMemberInfos,
        myClassNameToTextField.text,
        myPsrNamespacePanel.namespaceName,
        PhpFileCreationInfo.generateConfiguration(myProject,
          myPsrNamespacePanel.selectedDirectory,
          myClassNameToTextField.text + ".php")
        , myGenerateAccessors.isSelected))
    }
    catch (e: PhpFilePathValidationException) {
      // Path problems from the file configuration surface here; the exception message is assumed
      // to be non-null.
      showErrorMessage(e.message!!)
    }
  }

  /**
   * Method lines already end in "\n", so only fields get an extra newline to keep the next member
   * on its own line.
   */
  private fun getMembersPreviewString(): String {
    var previewString = ""
    for (phpMemberInfo in selectedMemberInfos) {
      previewString += "\t" + memberDeclarationText(phpMemberInfo)
      if (phpMemberInfo.member is Field) {
        previewString += "\n"
      }
    }
    return previewString
  }

  private fun memberDeclarationText(phpMemberInfo: PhpMemberInfo): String {
    val phpClassMember = phpMemberInfo.member
    var memberDeclarationText = ""
    if (phpClassMember is Method) {
      // The parameter list's source text is copied verbatim into the preview signature.
      val childByCondition = PhpPsiUtil.getChildByCondition<PsiElement>(phpClassMember, ParameterList.INSTANCEOF)
      // A method foo with parameters "$x" and return type int renders as "public function
      // foo($x):int {}\n", whatever its original visibility.
      memberDeclarationText =
        "public function " + phpClassMember.getName() + "(" + childByCondition?.text + ")" +
        returnType(phpClassMember) + " {}" + "\n"
    }
    else if (phpClassMember is Field) {
      // Fields are shown as "public " plus an optional type plus the field's PSI text plus ";";
      // members that are neither methods nor fields yield an empty string.
      memberDeclarationText = "public ${fieldType(phpClassMember)}" + phpClassMember.text + ";"
    }
    return memberDeclarationText
  }

  private fun fieldType(phpClassMember: Field): String {
    val typeDeclaration = phpClassMember.typeDeclaration
    // The trailing space separates the type from the field text, and an untyped field adds
    // nothing.
    return if (typeDeclaration != null) typeDeclaration.text + " " else ""
  }
  private fun returnType(phpClassMember: Method): String {
    val typeDeclaration = phpClassMember.typeDeclaration
    // The result is a ":" prefix plus the type text, or empty when no return type is declared.
    return if (typeDeclaration != null) ":" + typeDeclaration.text else ""
  }

  /**
   * Rows from top to bottom: namespace/directory panel, class name, member table, accessor
   * checkbox, preview.
   */
  override fun createCenterPanel(): JComponent {
    return panel {
      row {
        myPsrNamespacePanel(grow)
      }
      row {
        myClassToPanel(growX)
      }
      row {
        cell(isVerticalFlow = true) {
          mySelectedMembersPanel(grow)
        }
      }
      row {
        myGenerateAccessors(growX)
      }
      row {
        myExtractClassPreview(grow)
      }
    }
  }

  /**
   * Recomputed on every access from the check boxes, so the preview, the processor and the
   * statistics all see the live selection.
   */
  val selectedMemberInfos: List<PhpMemberInfo>
    get() = myMemberInfos.filter { it.isChecked }

  private fun showErrorMessage(@NlsContexts.DialogMessage s: String) {
    CommonRefactoringUtil.showErrorMessage(title, s, helpId, myProject)
  }

  override fun doValidate(): ValidationInfo? {
    return findValidationError()
  }

  /**
   * Returning false tells the dialog wrapper not to postpone validation of input.
   */
  override fun postponeValidation(): Boolean {
    return false
  }

  override fun getHelpId(): String {
    return "refactorj.extractClass"
  }

  /**
   * Checks run in order and the first failure is returned: class name syntax, then the namespace
   * (only when it is non-empty, against the project's language level), then a clash with a field
   * of the containing class that has the same name.
   */
  private fun findValidationError(): ValidationInfo? {
    val namespaceName = myPsrNamespacePanel.namespaceName

    val className = myClassNameToTextField.text

    if (!PhpNameUtil.isValidClassName(className)) {
      return ValidationInfo(PhpBundle.message("validation.class.not.valid.name", className), myClassNameToTextField)
    }

    if (StringUtil.isNotEmpty(namespaceName) && !PhpNameUtil.isValidNamespaceFullName(namespaceName, PhpLanguageLevel.current(project))) {
      return ValidationInfo(PhpBundle.message("refactoring.common.validation.namespace.name", namespaceName),
        myPsrNamespacePanel.namespaceField)
    }

    if (myContainingClass!!.findFieldByName(className, false) != null) {
      return ValidationInfo(PhpBundle.message("refactoring.validation.class.error.property.with.name.0.is.already.exists", className),
        myClassNameToTextField)
    }
    return null
  }

  /**
   * Logs the confirm outcome before super starts the refactoring.
   */
  override fun doRefactorAction() {
    myStatisticsData.add(PhpExtractClassDialogOptionsLogger.INVOKED_EXPLICITLY.with(myInvokedExplicitly))
    myStatisticsData.add(PhpExtractClassDialogOptionsLogger.NUMBER_OF_SELECTED_MEMBERS.with(selectedMemberInfos.size))
    myStatisticsData.add(PhpExtractClassDialogOptionsLogger.GENERATE_ACCESSORS.with(myGenerateAccessors.isSelected))
    myStatisticsData.add(PhpExtractClassDialogOptionsLogger.REFACTORING_APPLIED.with(true))
    PhpExtractClassDialogOptionsLogger.DIALOG_CLOSED.log(myProject, myStatisticsData)
    super.doRefactorAction()
  }

  /**
   * Logs only the invocation mode and a not-applied flag, since no member counts from the
   * selection are needed on cancel.
   */
  override fun doCancelAction() {
    myStatisticsData.add(PhpExtractClassDialogOptionsLogger.INVOKED_EXPLICITLY.with(myInvokedExplicitly))
    myStatisticsData.add(PhpExtractClassDialogOptionsLogger.REFACTORING_APPLIED.with(false))
    PhpExtractClassDialogOptionsLogger.DIALOG_CLOSED.log(myProject, myStatisticsData)
    super.doCancelAction()
  }


  init {
    mySelectedMember = initialMember
    myContainingClass = initialMember.containingClass
    myMemberInfos = memberInfos

    // The namespace defaults to that of the containing class, or to an empty string when there is
    // none.
    myPsrNamespacePanel = PhpPsrNamespacePanel(mySelectedMember.project, myContainingClass?.namespaceName ?: "",
      mySelectedMember.containingFile as PsiFileSystemItem?, JBUI.insets(2))
    myExtractClassPreview = PhpClassSignaturePreview("", project, PhpFileType.INSTANCE)

    // Ties the namespace panel's lifetime to the dialog's disposable.
    Disposer.register(disposable, myPsrNamespacePanel)

    myStatisticsData = mutableListOf(PhpExtractClassDialogOptionsLogger.NUMBER_OF_MEMBERS.with(memberInfos.size),
                                     PhpExtractClassDialogOptionsLogger.NUMBER_OF_PRESELECTED_MEMBERS.with(memberInfos.filter {
                                         it.isChecked
                                     }.size))

    val memberSelectionTable = PhpMemberSelectionTable(memberInfos, null)
    // Wraps the table's existing member model with one that is given the containing class and this
    // dialog.
    memberSelectionTable.memberInfoModel = PhpMemberModelInfo(memberSelectionTable.memberInfoModel, initialMember.containingClass, this)
    mySelectedMembersPanel =
      MemberSelectionPanelBase<PhpClassMember, PhpMemberInfo, PhpMemberSelectionTable>(PhpBundle.message("refactoring.extract.class.dialog.members.to.be.extracted"),
        memberSelectionTable)
    // The width of -1 leaves the width unconstrained while keeping the table at least 200 pixels
    // tall.
    mySelectedMembersPanel.minimumSize = Dimension(-1, 200)

    val panel = JPanel(BorderLayout())
    panel.add(SeparatorFactory.createSeparator(PhpBundle.message("refactoring.extract.class.preview"), null), BorderLayout.NORTH)
    panel.add(myExtractClassPreview, BorderLayout.CENTER)
    myExtractClassPreview.minimumSize = Dimension(-1, 130)

    myClassNameToTextField = JBTextField()
    myClassToPanel = JPanel(BorderLayout())
    myClassToPanel.add(JBLabel(PhpBundle.message("refactoring.extract.class.dialog.class")), BorderLayout.NORTH)
    myClassToPanel.add(myClassNameToTextField, BorderLayout.CENTER)
    myGenerateAccessors = JCheckBox(PhpBundle.message("refactoring.extract.class.dialog.generate.accessors"), true)
    myGenerateAccessors.setMnemonic('G')
    title = PhpBundle.message("refactoring.extract.class.extract.to.class")

    // Must come after every component is created, because it triggers createCenterPanel, which
    // reads those fields.
    init()

    myClassNameToTextField.document.addDocumentListener(MyDocumentListener(this))
    mySelectedMembersPanel.table.addMemberInfoChangeListener { updateSignaturePreview() }
    // Fills the preview once so it is not empty before the first edit.
    updateSignaturePreview()
  }

  // Refreshes the class signature preview whenever the class name is edited
  private class MyDocumentListener(dialog: PhpExtractMembersToClassDialog) : DocumentListener {
    /**
     * Each of the three document callbacks simply re-renders the preview.
     */
    private val myDialog: PhpExtractMembersToClassDialog = dialog

    override fun insertUpdate(e: DocumentEvent?) {
      myDialog.updateSignaturePreview()
    }

    override fun removeUpdate(e: DocumentEvent?) {
      myDialog.updateSignaturePreview()
    }

    override fun changedUpdate(e: DocumentEvent?) {
      myDialog.updateSignaturePreview()
    }
  }

  /**
   * The first member info's member becomes the initial member, so the list must be non-empty and
   * its first member a PhpClassMember.
   */
  constructor(memberInfos: List<PhpMemberInfo>, invokedExplicitly: Boolean) : this((memberInfos[0].member as PhpClassMember), memberInfos) {
    myInvokedExplicitly = invokedExplicitly
  }

  constructor(myClassName: String, function: PhpClassMember, memberInfos: List<PhpMemberInfo>) : this(function, memberInfos) {
    // Setting the text after the primary init fires the document listener, which refreshes the
    // preview with this name.
    myClassNameToTextField.text = myClassName
  }

  /**
   * Focus starts in the class name field, since that is the one field the user must fill in.
   */
  override fun getPreferredFocusedComponent(): JComponent {
    return myClassNameToTextField
  }
}
