/*
 * Collects the user's choices for moving a PHP class to another namespace, and optionally into its
 * own file in a chosen directory, then hands them to PhpMoveClassProcessor. The constructor first
 * checks whether the class shares its enclosing scope with other classes or functions. That one
 * flag decides whether an extract-to-separate-file checkbox appears, which dimension key is used,
 * and whether a new file is always built. On OK, doAction saves the two search checkboxes to
 * PhpRefactoringSettings, validates the namespace and the class, builds PhpMoveClassSettings with
 * an optional PhpFileCreationInfo, and starts the refactoring, showing any validation failure as
 * an error message.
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
    private static final String DIMENSION_SERVICE_KEY_BASE = "#com.jetbrains.php.refactoring.move.PhpMoveClassDialog#";
    private PhpPsrNamespacePanel myDirectoryChoosePanel;
    private JCheckBox myExtractClassIntoSeparateFile;
    private JCheckBox myCbSearchInComments;
    private JCheckBox myCbSearchTextOccurrences;
    private PhpClass myClass;
    /**
     * True when other classes or functions sit beside the class in its scope; computed once in the
     * constructor and read by every later decision in the dialog.
     */
    private boolean myIsScopeContainsMultipleClasses;
    private final String myDimensionServiceKey;


    protected PhpMoveClassDialog(@NotNull Project project, @NotNull PhpClass clazz, boolean canBeParent) {
        super(project, canBeParent);
        myClass = clazz;
        myIsScopeContainsMultipleClasses = isScopeHolderContainsMultipleClasses(clazz);
        // Suffix 0 or 1 keeps separate remembered dialog sizes for the two layouts, since only the
        // multiple-declaration case adds the extract checkbox.
        myDimensionServiceKey = DIMENSION_SERVICE_KEY_BASE + (myIsScopeContainsMultipleClasses ? "0" : "1");
        setTitle(PhpMoveClassDelegate.REFACTORING_NAME);
        myExtractClassIntoSeparateFile = new NonFocusableCheckBox(PhpBundle.message("refactoring.move.class.new.file"));
        myDirectoryChoosePanel = new PhpPsrNamespacePanel(myProject, clazz.getNamespaceName(), clazz.getContainingFile()) {
            @Override
            public void customizePanel() {
                // With other declarations in the same scope, extraction starts selected and the
                // directory field is enabled only while it is checked, because createNewFileConfig
                // is consulted only when extraction is on.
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

            @NotNull
            @Override
            public String getNamespaceLabelText() {
                String label = PhpBundle.message("refactoring.move.class.title", myClass.getName());
                return label;
            }
        };
        // Ties the panel's disposal to the dialog's, so the panel is released when the dialog
        // closes.
        Disposer.register(this.getDisposable(), myDirectoryChoosePanel);
        // init builds the UI through createCenterPanel, which adds myDirectoryChoosePanel, so it
        // must run after the panel is created.
        init();
    }

    /**
     * Finds the scope holder used for use statements, takes the first GroupStatement found beneath
     * it, and scans that statement's direct children; any PhpClass or Function other than clazz
     * gives true. For example, a block holding classes A and B returns true for A, one holding
     * only A returns false, and no GroupStatement at all also returns false.
     */
    public static boolean isScopeHolderContainsMultipleClasses(@NotNull PhpClass clazz) {
        PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(clazz);
        GroupStatement groupStatement = (GroupStatement)PsiTreeUtil.findChildOfType(scopeHolder, GroupStatement.class);

        for(PhpPsiElement child = groupStatement == null ? null : groupStatement.getFirstPsiChild(); child != null; child = child.getNextPsiSibling()) {
            if (child != clazz && (child instanceof PhpClass || child instanceof Function)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void doAction() {
        // Saved before any validation, so the checkbox states persist even when the action ends in
        // an error or a cancel.
        this.rememberSettings();
        String newNamespaceName = PhpLangUtil.toPresentableFQN(this.myDirectoryChoosePanel.getNamespaceName());
        // Nothing would change when the class stays in its shared file and the namespace is the
        // same, so the dialog simply closes without running the refactoring.
        if (this.myIsScopeContainsMultipleClasses && !this.myExtractClassIntoSeparateFile.isSelected() && PhpLangUtil.equalsNamespaceNames(newNamespaceName, PhpLangUtil.toName(this.myClass.getNamespaceName()))) {
            this.doCancelAction();
        } else {
            // Comment, string and text matches are forced into the preview, so they are shown
            // before any change is made.
            if (this.isSearchInComments() || this.isSearchInTextOccurrences()) {
                this.setPreviewResults(true);
            }

            // An empty namespace skips the name check; any other name must be a valid fully
            // qualified namespace name.
            if (StringUtil.isNotEmpty(newNamespaceName) && !PhpNameUtil.isValidNamespaceFullName(newNamespaceName)) {
                String message = PhpBundle.message("refactoring.common.validation.namespace.name", new Object[]{newNamespaceName});
                this.showErrorMessage(message);
            } else if (!this.myClass.isValid()) {
                this.showErrorMessage(PhpBundle.message("refactoring.common.validation.class.psi", new Object[]{this.myClass.getNameCS()}));
            } else {
                try {
                    // Without extraction no file info is built; createNewFileConfig may also
                    // return null, or throw when the directory path fails validation, which the
                    // catch below reports.
                    boolean extractClass = this.isExtractClassOptionEnabled();
                    PhpFileCreationInfo newFileConfiguration = extractClass ? this.createNewFileConfig() : null;
                    PhpMoveClassSettings settings = new PhpMoveClassSettings(this.myClass, newNamespaceName, newFileConfiguration, this.myIsScopeContainsMultipleClasses, extractClass);
                    this.invokeRefactoring(new PhpMoveClassProcessor(this.myProject, settings, this.isSearchInComments(), this.isSearchInTextOccurrences()));
                } catch (PhpFilePathValidationException e) {
                    this.showErrorMessage(e.getMessage());
                }

            }
        }
    }

    private void rememberSettings() {
        PhpRefactoringSettings.getInstance().MOVE_CLASS_SEARCH_IN_COMMENTS_AND_STRINGS = this.isSearchInComments();
        PhpRefactoringSettings.getInstance().MOVE_CLASS_SEARCH_IN_TEXT_OCCURRENCES = this.isSearchInTextOccurrences();
    }

    @Nullable
    private PhpFileCreationInfo createNewFileConfig() throws PhpFilePathValidationException {
        PsiDirectory containingDirectory = this.myClass.getContainingFile().getContainingDirectory();
        String directory = this.myDirectoryChoosePanel.getSelectedDirectory();
        // For a lone class whose file already sits in the chosen directory no new file is needed,
        // so null is returned; with a shared scope a file is always produced, even in the same
        // directory.
        if (!this.myIsScopeContainsMultipleClasses && FileUtil.pathsEqual(containingDirectory.getVirtualFile().getPath(), directory)) {
            return null;
        } else {
            // Names the file after the class with the default PHP extension, so class User gives
            // User.php.
            String fileName = this.myClass.getName() + "." + PhpFileType.INSTANCE.getDefaultExtension();
            return PhpFileCreationInfo.generateConfiguration(this.myProject, directory, fileName);
        }
    }

    private void showErrorMessage(String message) {
        CommonRefactoringUtil.showErrorMessage(this.getTitle(), message, this.getHelpId(), this.myProject);
    }

    private boolean isExtractClassOptionEnabled() {
        // Always true for a lone class; with other declarations in scope it follows the checkbox.
        return !this.myIsScopeContainsMultipleClasses || this.myExtractClassIntoSeparateFile.isSelected();
    }

    protected JComponent createCenterPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbConstraints = new GridBagConstraints();
        // First row: the namespace panel spans both columns and fills both ways (fill 1 is BOTH),
        // taking all spare height because weighty is 1.
        gbConstraints.insets = new Insets(0, 0, 8, 0);
        gbConstraints.gridwidth = 2;
        gbConstraints.gridx = 0;
        gbConstraints.weightx = 1.0D;
        gbConstraints.weighty = 1.0D;
        gbConstraints.fill = 1;
        panel.add(this.myDirectoryChoosePanel, gbConstraints);
        gbConstraints.insets = new Insets(0, 0, 4, 0);
        gbConstraints.gridwidth = 1;
        gbConstraints.gridx = 0;
        gbConstraints.weightx = 1.0D;
        gbConstraints.weighty = 0.0D;
        // fill 2 is HORIZONTAL, and weighty 0 keeps the checkbox row from growing vertically.
        gbConstraints.fill = 2;
        this.myCbSearchInComments = new NonFocusableCheckBox();
        this.myCbSearchInComments.setText(RefactoringBundle.getSearchInCommentsAndStringsText());
        // Initial state comes from the value rememberSettings saved on the previous run.
        this.myCbSearchInComments.setSelected(PhpRefactoringSettings.getInstance().MOVE_CLASS_SEARCH_IN_COMMENTS_AND_STRINGS);
        panel.add(this.myCbSearchInComments, gbConstraints);
        gbConstraints.insets = new Insets(0, 0, 4, 0);
        // gridwidth 0 is REMAINDER, so this checkbox ends the row in column 1 beside the comments
        // checkbox.
        gbConstraints.gridwidth = 0;
        gbConstraints.gridx = 1;
        gbConstraints.weightx = 1.0D;
        gbConstraints.fill = 2;
        this.myCbSearchTextOccurrences = new NonFocusableCheckBox();
        this.myCbSearchTextOccurrences.setText(RefactoringBundle.getSearchForTextOccurrencesText());
        this.myCbSearchTextOccurrences.setSelected(PhpRefactoringSettings.getInstance().MOVE_CLASS_SEARCH_IN_TEXT_OCCURRENCES);
        panel.add(this.myCbSearchTextOccurrences, gbConstraints);
        return panel;
    }

    /**
     * Reads the checkbox live, so it is usable only after createCenterPanel has created it.
     */
    public boolean isSearchInComments() {
        return this.myCbSearchInComments.isSelected();
    }

    public boolean isSearchInTextOccurrences() {
        return this.myCbSearchTextOccurrences.isSelected();
    }

    public JComponent getPreferredFocusedComponent() {
        return this.myDirectoryChoosePanel.getPreferredFocusedComponent();
    }

    protected String getDimensionServiceKey() {
        return this.myDimensionServiceKey;
    }

    @Nullable
    protected String getHelpId() {
        return "refactoring.moveClass";
    }

}
