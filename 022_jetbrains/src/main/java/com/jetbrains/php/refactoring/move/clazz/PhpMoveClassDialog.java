/*
 * Dialog that collects where a PHP class is moved: its target namespace and directory, whether to
 * split it into its own file, and whether to also search comments, strings and text. The
 * constructor first checks whether the class shares its namespace or file block with other classes
 * or functions. That flag decides which controls appear, the key for the remembered size and
 * whether a new file is always built. doAction then saves the search choices, validates the
 * namespace, builds PhpMoveClassSettings and hands a PhpMoveClassProcessor to invokeRefactoring.
 */
package com.jetbrains.php.refactoring.move.clazz;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.ui.RefactoringDialog;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.ui.NonFocusableCheckBox;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.refactoring.PhpFileCreationInfo;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.PhpRefactoringSettings;
import com.jetbrains.php.refactoring.validation.PhpFilePathValidationException;
import com.jetbrains.php.roots.ui.PhpPsrNamespacePanel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMoveClassDialog extends RefactoringDialog {

    /**
     * Base of the key under which the dialog size is remembered; the constructor appends a suffix
     * per case.
     */
    private static final String DIMENSION_SERVICE_KEY_BASE = "#com.jetbrains.php.refactoring.move.PhpMoveClassDialog#";

    private PhpPsrNamespacePanel myDirectoryChoosePanel;
    private JCheckBox myExtractClassIntoSeparateFile;

    private JCheckBox myCbSearchInComments;
    private JCheckBox myCbSearchTextOccurrences;
    private PhpClass myClass;

    /**
     * True when other classes or functions share the class's block. It is set once in the
     * constructor.
     */
    private boolean myIsScopeContainsMultipleClasses;
    private final String myDimensionServiceKey;

    /**
     * canBeParent is passed unchanged to RefactoringDialog; PhpMoveClassDelegate passes false.
     */
    protected PhpMoveClassDialog(@NotNull Project project, @NotNull PhpClass clazz, boolean canBeParent) {
        super(project, canBeParent);
        myClass = clazz;
        // Computed before the namespace panel is created, so customizePanel, which reads it, sees
        // the final value.
        myIsScopeContainsMultipleClasses = isScopeHolderContainsMultipleClasses(clazz);
        // Suffix "0" marks a shared block and "1" a lone class, so the two layouts keep separate
        // remembered sizes.
        myDimensionServiceKey = DIMENSION_SERVICE_KEY_BASE + (myIsScopeContainsMultipleClasses ? "0" : "1");

        setTitle(PhpMoveClassDelegate.REFACTORING_NAME);
        myExtractClassIntoSeparateFile = new NonFocusableCheckBox(PhpBundle.message("refactoring.move.class.new.file"));
        myDirectoryChoosePanel = new PhpPsrNamespacePanel(myProject, myClass.getNamespaceName(), myClass.getContainingFile()) {
            @Override
            public void customizePanel() {
                // The split checkbox is shown only for a shared block. It starts checked, and the
                // listener then enables the directory field only while it stays checked.
                if (myIsScopeContainsMultipleClasses) {
                    myExtractClassIntoSeparateFile.setSelected(true);
                    myExtractClassIntoSeparateFile.addChangeListener(new ChangeListener() {
                        @Override
                        public void stateChanged(ChangeEvent e) {
                            myDirectoryField.setEnabled(myExtractClassIntoSeparateFile.isSelected());
                        }
                    });
                    myDirectoryPanel.add(myExtractClassIntoSeparateFile, BorderLayout.NORTH);
                }
            }

            @Override
            @NotNull
            public String getNamespaceLabelText() {
                return PhpBundle.message("refactoring.move.class.title", myClass.getName());
            }
        };
        // Ties the panel's disposal to the dialog's, so the panel is released when the dialog
        // closes.
        Disposer.register(getDisposable(), myDirectoryChoosePanel);
        // init builds the content through createCenterPanel, which adds myDirectoryChoosePanel, so
        // this call must come after the panel exists.
        init();
    }

    /**
     * Returns true when the first GroupStatement under the class's use-operator scope has a direct
     * child, other than the class, that is a class or a function; functions count despite the
     * name. With no scope or no group the loop never runs and the result is false. Example: a
     * block holding class A and function f gives true for A, and one holding only A gives false.
     */
    public static boolean isScopeHolderContainsMultipleClasses(@NotNull PhpClass clazz) {
        final PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(clazz);
        final GroupStatement groupStatement = (GroupStatement) PsiTreeUtil.findChildOfType(scopeHolder, GroupStatement.class);
        PhpPsiElement first = groupStatement == null ? null : groupStatement.getFirstPsiChild();
        while (first != null) {
            if (first != clazz && (first instanceof PhpClass || first instanceof Function)) {
                return true;
            }
            first = first.getNextPsiSibling();
        }
        return false;
    }

    protected void doAction() {
        // Saved first, so the search choices persist even when the dialog closes early or the name
        // is rejected.
        rememberSettings();
        final String newNamespaceName = PhpLangUtil.toPresentableFQN(myDirectoryChoosePanel.getNamespaceName());

        // Nothing would change when a class in a shared block keeps its namespace and is not split
        // out, so the dialog just closes. A lone class, or a checked split, still goes ahead in
        // the same namespace.
        if (myIsScopeContainsMultipleClasses && !myExtractClassIntoSeparateFile.isSelected() &&
                PhpLangUtil.equalsNamespaceNames(newNamespaceName, PhpLangUtil.toName(myClass.getNamespaceName()))) {
            doCancelAction();
            return;
        }
        // Matches in comments or plain text are shown in a preview before any change is applied.
        if (isSearchInComments() || isSearchInTextOccurrences()) {
            setPreviewResults(true);
        }
        // An empty name skips the check. Any other name must be a valid full namespace name, or an
        // error is shown and the dialog stays open.
        if (StringUtil.isNotEmpty(newNamespaceName) && !PhpNameUtil.isValidNamespaceFullName(newNamespaceName)) {
            String message = PhpBundle.message("refactoring.common.validation.namespace.name", newNamespaceName);
            showErrorMessage(message);
        } else {
            try {
                // A lone class is always treated as extracted; a class in a shared block only when
                // the checkbox is checked.
                final boolean extractClass = isExtractClassOptionEnabled();
                final PhpFileCreationInfo newFileConfiguration = extractClass ? createNewFileConfig() : null;
                final PhpMoveClassSettings settings = new PhpMoveClassSettings(myClass, newNamespaceName,
                        newFileConfiguration, myIsScopeContainsMultipleClasses, extractClass);
                invokeRefactoring(new PhpMoveClassProcessor(myProject, settings, isSearchInComments(), isSearchInTextOccurrences()));
            } catch (PhpFilePathValidationException e) {
                showErrorMessage(e.getMessage());
            }
        }
    }

    private void rememberSettings() {
        PhpRefactoringSettings.getInstance().MOVE_CLASS_SEARCH_IN_COMMENTS_AND_STRINGS = isSearchInComments();
        PhpRefactoringSettings.getInstance().MOVE_CLASS_SEARCH_IN_TEXT_OCCURRENCES = isSearchInTextOccurrences();
    }

    @Nullable
    private PhpFileCreationInfo createNewFileConfig() throws PhpFilePathValidationException {
        final PsiDirectory file = myClass.getContainingFile().getContainingDirectory();
        final String directory = myDirectoryChoosePanel.getSelectedDirectory();
        if (myIsScopeContainsMultipleClasses || !FileUtil.pathsEqual(file.getVirtualFile().getPath(), directory)) {
            final String fileName = myClass.getName() + "." + PhpFileType.INSTANCE.getDefaultExtension();
            return PhpFileCreationInfo.generateConfiguration(myProject, directory, fileName);
        }
        return null;
    }

    private void showErrorMessage(String message) {
        CommonRefactoringUtil.showErrorMessage(getTitle(), message, getHelpId(), myProject);
    }

    /**
     * True for a lone class, or for a class in a shared block when the split checkbox is checked.
     */
    private boolean isExtractClassOptionEnabled() {
        return !myIsScopeContainsMultipleClasses || myExtractClassIntoSeparateFile.isSelected();
    }

    @Override
    protected JComponent createCenterPanel() {
        final JPanel panel = new JPanel(new GridBagLayout());
        final GridBagConstraints gbConstraints = new GridBagConstraints();

        gbConstraints.insets = new Insets(0, 0, 8, 0);
        gbConstraints.gridwidth = 2;
        gbConstraints.gridx = 0;
        gbConstraints.weightx = 1;
        gbConstraints.weighty = 1;
        gbConstraints.fill = GridBagConstraints.BOTH;
        panel.add(myDirectoryChoosePanel, gbConstraints);

        gbConstraints.insets = new Insets(0, 0, 4, 0);
        gbConstraints.gridwidth = 1;
        gbConstraints.gridx = 0;
        gbConstraints.weightx = 1;
        gbConstraints.weighty = 0;
        gbConstraints.fill = GridBagConstraints.HORIZONTAL;
        myCbSearchInComments = new NonFocusableCheckBox();
        myCbSearchInComments.setText(RefactoringBundle.getSearchInCommentsAndStringsText());
        myCbSearchInComments.setSelected(PhpRefactoringSettings.getInstance().MOVE_CLASS_SEARCH_IN_COMMENTS_AND_STRINGS);
        panel.add(myCbSearchInComments, gbConstraints);

        gbConstraints.insets = new Insets(0, 0, 4, 0);
        // REMAINDER ends the row after this checkbox in the second column.
        gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gbConstraints.gridx = 1;
        gbConstraints.weightx = 1;
        gbConstraints.fill = GridBagConstraints.HORIZONTAL;
        myCbSearchTextOccurrences = new NonFocusableCheckBox();
        myCbSearchTextOccurrences.setText(RefactoringBundle.getSearchForTextOccurrencesText());
        myCbSearchTextOccurrences.setSelected(PhpRefactoringSettings.getInstance().MOVE_CLASS_SEARCH_IN_TEXT_OCCURRENCES);
        panel.add(myCbSearchTextOccurrences, gbConstraints);

        return panel;
    }

    public boolean isSearchInComments() {
        return myCbSearchInComments.isSelected();
    }

    public boolean isSearchInTextOccurrences() {
        return myCbSearchTextOccurrences.isSelected();
    }

    /**
     * Initial focus goes to the component chosen by the namespace panel.
     */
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
