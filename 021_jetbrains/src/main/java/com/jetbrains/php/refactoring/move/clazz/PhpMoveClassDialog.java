/*
 * Asks the user for a target namespace, and optionally a directory for a new file, for moving one
 * PHP class. It then passes a PhpMoveClassSettings to PhpMoveClassProcessor. The constructor
 * builds a namespace panel that holds a new-file checkbox controlling the directory field. It also
 * records whether the class shares its scope with other classes or functions, a flag that selects
 * the saved dialog size key and is stored in the settings. doAction checks the namespace, builds
 * the optional new-file configuration and runs the processor, and shows any validation failure as
 * an error message.
 */
package com.jetbrains.php.refactoring.move.clazz;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.move.MoveHandler;
import com.intellij.refactoring.ui.RefactoringDialog;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.ui.components.JBCheckBox;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.PhpNewFileConfiguration;
import com.jetbrains.php.refactoring.ui.PhpPsrNamespacePanel;
import com.jetbrains.php.refactoring.validation.PhpFilePathValidationException;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMoveClassDialog extends RefactoringDialog {
    private JBCheckBox myCreateNewFile;
    private PhpPsrNamespacePanel myDirectoryChoosePanel;
    private PhpClass myClass;
    private boolean myIsScopeContainsMultipleClasses;
    private PsiDirectory myBaseDirectory;
    private static final String DIMENSION_SERVICE_KEY_BASE = "#com.jetbrains.php.refactoring.move.PhpMoveClassDialog#";
    private final String myDimensionServiceKey;

    protected PhpMoveClassDialog(@NotNull Project project, @NotNull PhpClass clazz, boolean canBeParent) {
        super(project, canBeParent);

        myClass = clazz;
        // The project base directory is the root passed along when the new-file configuration is
        // generated.
        myBaseDirectory = PsiManager.getInstance(myProject).findDirectory(myProject.getBaseDir());
        myIsScopeContainsMultipleClasses = isScopeHolderContainsMultipleClasses(clazz);
        // Each layout keeps its own saved size: suffix "0" when the scope holds other classes or
        // functions, "1" when the class is alone there.
        myDimensionServiceKey = DIMENSION_SERVICE_KEY_BASE + (myIsScopeContainsMultipleClasses ? "0" : "1");

        setTitle(MoveHandler.REFACTORING_NAME);
        myCreateNewFile = new JBCheckBox(PhpBundle.message("refactoring.move.class.new.file"));
        // The panel starts from the class's current namespace and containing file.
        myDirectoryChoosePanel = new PhpPsrNamespacePanel(myProject, myClass.getNamespaceName(), myClass.getContainingFile()) {
            @Override
            public void customizePanel() {
                // Creating a new file is the default, so a plain confirm places the class in its
                // own file.
                myCreateNewFile.setSelected(true);
                myCreateNewFile.addChangeListener(new ChangeListener() {
                    @Override
                    public void stateChanged(ChangeEvent e) {
                        // The directory choice only matters for a new file, so the field's enabled
                        // state follows the checkbox on each change.
                        myDirectoryField.setEnabled(myCreateNewFile.isSelected());
                    }
                });
                myDirectoryPanel.add(myCreateNewFile, BorderLayout.NORTH);
            }

            @NotNull
            @Override
            public String getNamespaceLabelText() {
                return PhpBundle.message("refactoring.move.class.title", myClass.getName());
            }
        };
        // Tying the panel to the dialog's disposable releases it when the dialog is disposed.
        Disposer.register(getDisposable(), myDirectoryChoosePanel);
        // init() builds the content through createCenterPanel, so it must run after
        // myDirectoryChoosePanel is assigned.
        init();
    }

    /**
     * Walks the top-level statements of the first GroupStatement found under the class's
     * use-operator scope. It returns true at the first class or function that is not phpClass. For
     * example, a block holding classes A and B gives true for A, while a block holding only A
     * gives false. If there is no GroupStatement, the result is false.
     */
    public static boolean isScopeHolderContainsMultipleClasses(@NotNull PhpClass phpClass) {
        final PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(phpClass);
        final GroupStatement groupStatement = PsiTreeUtil.findChildOfType(scopeHolder, GroupStatement.class);
        PhpPsiElement el = groupStatement == null ? null : groupStatement.getFirstPsiChild();
        while (el != null) {
            if (el != phpClass && (el instanceof PhpClass || el instanceof Function)) {
                return true;
            }
            el = el.getNextPsiSibling();
        }
        return false;
    }

    @Override
    protected void doAction() {
        final String newNamespaceName = myDirectoryChoosePanel.getNamespaceName();
        // An unchanged namespace, compared with class-name rules, leaves nothing to move, so no
        // processor is started.
        if (PhpLangUtil.equalsClassNames(newNamespaceName, myClass.getNamespaceName())) {
            return;
        }
        // An empty name skips the syntax check. A non-empty name must be a valid fully qualified
        // namespace name.
        if (StringUtil.isNotEmpty(newNamespaceName) && !PhpNameUtil.isValidNamespaceFullName(newNamespaceName)) {
            final String message = PhpBundle.message("refactoring.common.validation.namespace.name", newNamespaceName);
            showErrorMessage(message);
        } else {
            try {
                // Generating the configuration can throw a path validation error. That happens
                // before the processor is created, so no refactoring starts.
                final boolean createNewFile = shouldCreateNewFile();
                final PhpNewFileConfiguration newFileConfig = createNewFileConfig(createNewFile);
                final PhpMoveClassSettings settings =
                        new PhpMoveClassSettings(myClass, newNamespaceName, newFileConfig, createNewFile, myIsScopeContainsMultipleClasses);
                invokeRefactoring(new PhpMoveClassProcessor(myProject, settings));
            } catch (PhpFilePathValidationException e) {
                showErrorMessage(e.getMessage());
            }
        }
    }

    @Nullable
    private PhpNewFileConfiguration createNewFileConfig(boolean createNewFile) throws PhpFilePathValidationException {
        // The result is null when no new file is wanted. Otherwise it is generated from the
        // project base directory, the chosen directory and the class name.
        return !createNewFile ? null : PhpNewFileConfiguration.generateConfiguration(myProject, myBaseDirectory,
                myDirectoryChoosePanel.getSelectedDirectory(), myClass.getName(), true, true);
    }

    private void showErrorMessage(String message) {
        CommonRefactoringUtil.showErrorMessage(getTitle(), message, getHelpId(), myProject);
    }

    private boolean shouldCreateNewFile() {
        return myCreateNewFile.isSelected();
    }

    @Override
    protected JComponent createCenterPanel() {
        // The namespace panel, which also holds the checkbox, is the dialog's whole content.
        return myDirectoryChoosePanel;
    }

    public JComponent getPreferredFocusedComponent() {
        return myDirectoryChoosePanel.getPreferredFocusedComponent();
    }

    @Override
    protected String getDimensionServiceKey() {
        return myDimensionServiceKey;
    }

    @Nullable
    @Override
    protected String getHelpId() {
        return "refactoring.moveClass";
    }
}
