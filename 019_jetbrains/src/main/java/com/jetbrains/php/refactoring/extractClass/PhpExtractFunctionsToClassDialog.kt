/*
 * Shows a refactoring dialog that extracts chosen PHP functions into a new class, collecting a
 * class name, a PSR namespace and directory, and which functions to move. The primary constructor
 * builds the namespace panel, the function selection panel and the class-name field, then calls
 * init() last, because init() triggers createCenterPanel, which lays out those fields. The
 * secondary constructor then pre-fills the name and namespace. findValidationError drives both
 * live validation and a final check in doAction. Only after that check passes does doAction build
 * a PhpExtractFunctionsToClassProcessor from the checked functions and run it.
 */
package com.jetbrains.php.refactoring.extractClass

import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.util.text.StringUtil
import com.intellij.refactoring.ui.RefactoringDialog
import com.intellij.refactoring.util.CommonRefactoringUtil
import com.intellij.ui.EditorTextField
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBTextField
import com.intellij.ui.layout.panel
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.lang.psi.elements.Function
import com.jetbrains.php.refactoring.PhpFileCreationInfo
import com.jetbrains.php.refactoring.PhpNameUtil
import com.jetbrains.php.refactoring.validation.PhpFilePathValidationException
import com.jetbrains.php.roots.ui.PhpPsrNamespacePanel
import java.awt.BorderLayout
import java.awt.Dimension
import java.util.stream.Collectors
import javax.swing.JComponent
import javax.swing.JPanel

class PhpExtractFunctionsToClassDialog : RefactoringDialog {
    private val mySelectedMember: Function
    private var myFunctionInfos: List<PhpFunctionInfo>
    /**
     * Declared lateinit but always assigned in the primary constructor, so every later member can
     * read it.
     */
    private lateinit var myPsrNamespacePanel: PhpPsrNamespacePanel
    private val myClassToPanel: JPanel
    private lateinit var myClassNameToTextField: JBTextField
    private lateinit var mySelectedMembersPanel: PhpFunctionSelectionPanel

    constructor(function: Function, functionInfos: List<PhpFunctionInfo>) : super(function.project, false) {
        mySelectedMember = function
        myPsrNamespacePanel = PhpPsrNamespacePanel(mySelectedMember.project, "", mySelectedMember.containingFile)
        // Ties the namespace panel's lifetime to the dialog, so it is disposed when the dialog is.
        Disposer.register(this.disposable, myPsrNamespacePanel)
        myFunctionInfos = functionInfos
        mySelectedMembersPanel = PhpFunctionSelectionPanel(PhpBundle.message("functions.to.be.extracted"), myFunctionInfos, null)
        mySelectedMembersPanel.setPreferredSize(Dimension(200, 200))

        // The class name typed here also names the file: "Util" becomes "Util.php" in doAction.
        myClassNameToTextField = JBTextField()
        val interfaceLabel = JBLabel(PhpBundle.message("refactoring.extract.class.dialog.class"))
        myClassToPanel = JPanel(BorderLayout())
        myClassToPanel.add(interfaceLabel, BorderLayout.NORTH)
        myClassToPanel.add(myClassNameToTextField, BorderLayout.CENTER)
        title = PhpBundle.message("refactoring.extract.class.extract.to.class")
        // Must come after every field is set, since it builds the center panel from them.
        init()
    }

    constructor(
        myClassName: String, myNamespace: String,
        function: Function, functionInfos: List<PhpFunctionInfo>,
    ) : this(function, functionInfos) {
        // Runs after the primary constructor and init(), so the fields exist and the pre-filled
        // text is visible when the dialog opens.
        myClassNameToTextField.setText(myClassName)
        val namespaceField = myPsrNamespacePanel.getNamespaceField()
        val editorTextField: EditorTextField = namespaceField.getEditorTextField()
        editorTextField.setText(myNamespace)
    }

    override fun getPreferredFocusedComponent(): JComponent? {
        return myClassNameToTextField
    }

    override fun doAction() {
        // Validation is repeated here, so an invalid name shows an error and stops before any
        // refactoring is started.
        val error = findValidationError()
        if (error != null) {
            CommonRefactoringUtil.showErrorMessage(title, error.message, helpId, myProject)
            return
        }

        try {
            // The file configuration pairs the selected directory with the class name plus ".php".
            // Its generation can throw PhpFilePathValidationException, which is caught below and
            // shown instead of running the refactoring.
            invokeRefactoring(
                PhpExtractFunctionsToClassProcessor(
                    mySelectedMember.getProject(),
                    selectedMemberInfos,
                    myClassNameToTextField.text,
                    myPsrNamespacePanel.namespaceName,
                    PhpFileCreationInfo.generateConfiguration(myProject, myPsrNamespacePanel.getSelectedDirectory(), myClassNameToTextField.text + ".php")
                )
            )
        } catch (e: PhpFilePathValidationException) {
            showErrorMessage(e.message!!)
        }
    }

    private fun showErrorMessage(@NlsContexts.DialogMessage message: String) {
        CommonRefactoringUtil.showErrorMessage(title, message, helpId, myProject)
    }

    /**
     * Recomputed on each read, so it reflects the current check boxes. If nothing is checked, the
     * processor receives an empty list.
     */
    private val selectedMemberInfos: List<PhpFunctionInfo>
        get() = myFunctionInfos
            .stream()
            .filter { obj: PhpFunctionInfo? -> obj!!.isChecked }
            .collect(Collectors.toList())

    override fun createCenterPanel(): JComponent? {
        // Three rows: the namespace panel grows both ways, the class panel grows horizontally, and
        // the selection panel sits in a vertical cell.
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
        }
    }

    override fun doValidate(): ValidationInfo? {
        return findValidationError()
    }

    override fun postponeValidation(): Boolean {
        // Returning false makes validation run right away rather than waiting for the first OK
        // attempt.
        return false
    }

    /**
     * The class name is checked first, so when both inputs are bad only the class-name error is
     * reported, attached to its field.
     */
    private fun findValidationError(): ValidationInfo? {
        val namespaceName = myPsrNamespacePanel.namespaceName
        val className = myClassNameToTextField.text

        if (!PhpNameUtil.isValidClassName(className)) {
            return ValidationInfo(
                PhpBundle.message("validation.class.not.valid.name", className),
                myClassNameToTextField
            )
        }

        // An empty namespace skips this check and is accepted.
        if (StringUtil.isNotEmpty(namespaceName) &&
            !PhpNameUtil.isValidNamespaceFullName(namespaceName)
        ) {
            val message = PhpBundle
                .message("refactoring.common.validation.namespace.name", namespaceName)
            return ValidationInfo(message, myPsrNamespacePanel.namespaceField)
        }
        return null
    }
}
