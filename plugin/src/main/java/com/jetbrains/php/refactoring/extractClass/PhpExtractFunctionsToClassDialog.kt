/*
 * Shows a refactoring dialog that collects a class name, a PSR namespace with its target
 * directory, and a checked subset of functions, then passes them to
 * PhpExtractFunctionsToClassProcessor. The init block builds all three sub-panels before calling
 * init(), so createCenterPanel can lay them out. findValidationError is shared by live validation
 * through doValidate and by doAction, which checks again before running the refactoring. The
 * secondary constructor pre-fills the class name and namespace once the primary constructor has
 * created the fields.
 */
package com.jetbrains.php.refactoring.extractClass

import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.util.text.StringUtil
import com.intellij.refactoring.ui.RefactoringDialog
import com.intellij.refactoring.util.CommonRefactoringUtil
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBTextField
import com.intellij.ui.layout.panel
import com.intellij.util.ui.JBUI
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.lang.psi.elements.Function
import com.jetbrains.php.refactoring.PhpFileCreationInfo
import com.jetbrains.php.refactoring.PhpNameUtil
import com.jetbrains.php.refactoring.validation.PhpFilePathValidationException
import com.jetbrains.php.roots.ui.PhpPsrNamespacePanel

import java.awt.BorderLayout
import java.awt.Dimension

import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * Dialog that extracts the selected functions into a new class.
 */
class PhpExtractFunctionsToClassDialog(private val mySelectedMember: Function, functionInfos: List<PhpFunctionInfo>) : RefactoringDialog(
    mySelectedMember.project, false) {

    /**
     * The same list is given to the selection panel, so selectedMemberInfos can read the isChecked
     * flags the user set there.
     */
    private var myFunctionInfos: List<PhpFunctionInfo>
    private val myClassToPanel: JPanel

    private var myClassNameToTextField: JBTextField
    private var myPsrNamespacePanel: PhpPsrNamespacePanel
    private var mySelectedMembersPanel: PhpFunctionSelectionPanel

    init {

        myPsrNamespacePanel = PhpPsrNamespacePanel(
            mySelectedMember.project,
            "",
            mySelectedMember.containingFile, JBUI.insets(2)
        )
        // Ties the namespace panel's lifetime to the dialog's disposable, so the panel is released
        // when the dialog closes.
        Disposer.register(disposable, myPsrNamespacePanel)

        myFunctionInfos = functionInfos
        mySelectedMembersPanel = PhpFunctionSelectionPanel(
            PhpBundle.message("functions.to.be.extracted"), functionInfos, null
        )
        // Gives the function list a minimum height of 200 pixels.
        mySelectedMembersPanel.minimumSize = Dimension(-1, 200)

        myClassNameToTextField = JBTextField()

        val interfaceLabel: JLabel = JBLabel(PhpBundle.message("refactoring.extract.class.dialog.class"))
        myClassToPanel = JPanel(BorderLayout())
        myClassToPanel.add(interfaceLabel, BorderLayout.NORTH)
        myClassToPanel.add(myClassNameToTextField, BorderLayout.CENTER)

        title = PhpBundle.message("refactoring.extract.class.extract.to.class")
        // Must stay last, because init() calls createCenterPanel, which reads every field assigned
        // above.
        init()
    }

    constructor(
        myClassName: String,
        myNamespace: String,
        function: Function,
        functionInfos: List<PhpFunctionInfo>
    ) : this(function, functionInfos) {
        // This runs after the primary constructor, so it replaces the empty namespace and empty
        // class name set there.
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
     * Validation runs again here, so an invalid name still stops the refactoring even if live
     * validation has not caught it yet.
     */
    override fun doAction() {
        val error = findValidationError()
        if (error != null) {
            CommonRefactoringUtil.showErrorMessage(title, error.message, helpId, myProject)
            return
        }


        try {
            // The new file is named after the class plus ".php", for example Foo becomes Foo.php,
            // in the directory chosen in the namespace panel. If generateConfiguration throws
            // PhpFilePathValidationException, the message is shown and the dialog stays open.
            super<RefactoringDialog>.invokeRefactoring(
                PhpExtractFunctionsToClassProcessor(
                    mySelectedMember.project,
                    selectedMemberInfos,
                    myClassNameToTextField.text,
                    myPsrNamespacePanel.namespaceName,
                    PhpFileCreationInfo.generateConfiguration(
                        myProject,
                        myPsrNamespacePanel.selectedDirectory,
                        myClassNameToTextField.text + ".php"
                    )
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
     * This is recomputed on every read, so it reflects the checkboxes at the moment the action
     * runs. If nothing is checked, the list is empty.
     */
    private val selectedMemberInfos: List<PhpFunctionInfo>
        get() = myFunctionInfos
            .filter { it.isChecked }

    /**
     * Lays out three rows: the namespace panel growing in both directions, the class label and
     * field growing horizontally, and the function list in a vertical cell.
     */
    override fun createCenterPanel(): JComponent {
        return panel {
            row {
                myPsrNamespacePanel.invoke(grow)
            }

            row {
                myClassToPanel.invoke(growX)
            }

            row {

                cell(isVerticalFlow = true) {
                    mySelectedMembersPanel.invoke(grow)
                }

            }

        }
    }

    override fun doValidate(): ValidationInfo? {
        return findValidationError()
    }

    /**
     * Returning false means doValidate is not postponed.
     */
    override fun postponeValidation(): Boolean {
        return false
    }

    /**
     * The class name is checked first. The namespace is checked only when it is non-empty, against
     * the project's current language level, so an empty namespace passes. The first error found is
     * returned together with the component to highlight.
     */
    private fun findValidationError(): ValidationInfo? {
        val namespaceName = myPsrNamespacePanel.namespaceName
        val className = myClassNameToTextField.text
        if (!PhpNameUtil.isValidClassName(className)) {
            return ValidationInfo(
                PhpBundle.message("validation.class.not.valid.name", className),
                myClassNameToTextField
            )
        } else if (StringUtil.isNotEmpty(namespaceName)
            && !PhpNameUtil.isValidNamespaceFullName(namespaceName, PhpLanguageLevel.current(project))
        ) {
            val message = PhpBundle.message("refactoring.common.validation.namespace.name", namespaceName)
            return ValidationInfo(message, myPsrNamespacePanel.namespaceField)
        }
        return null
    }

}
