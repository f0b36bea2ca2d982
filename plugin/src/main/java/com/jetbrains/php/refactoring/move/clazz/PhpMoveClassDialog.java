/*
 * Dialog that collects the target namespace and directory for moving a PHP class, a checkbox for
 * placing it in a new file, and options to search comments, strings and text. The constructor
 * records whether the class's block also holds other classes or functions. That flag sets the key
 * for the remembered size and is passed on in the settings. On confirm, doAction saves the search
 * options, closes if the namespace is unchanged, validates the name, and starts a
 * PhpMoveClassProcessor with PhpMoveClassSettings.
 */
package com.jetbrains.php.refactoring.move.clazz;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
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
import com.jetbrains.php.refactoring.move.PhpMoveClassSettings;
import com.jetbrains.php.refactoring.ui.PhpPsrNamespacePanel;
import com.jetbrains.php.refactoring.validation.PhpFilePathValidationException;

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
   * Base of the key for the remembered dialog size; the constructor appends a suffix.
   */
  private static final String DIMENSION_SERVICE_KEY_BASE = "#com.jetbrains.php.refactoring.move.PhpMoveClassDialog#";
  private PhpPsrNamespacePanel myDirectoryChoosePanel;
  private JCheckBox myCreateNewFile;
  private JCheckBox myCbSearchInComments;
  private JCheckBox myCbSearchTextOccurrences;
  private PhpClass myClass;
  /**
   * True when other classes or functions share the class's block. It is set once in the
   * constructor.
   */
  private boolean myIsScopeContainsMultipleClasses;
  private final String myDimensionServiceKey;

  protected PhpMoveClassDialog(@NotNull Project project, @NotNull PhpClass clazz, boolean canBeParent) {
    super(project, canBeParent);

    myClass = clazz;
    // Set before the namespace panel is created, so code in the panel sees the final value.
    myIsScopeContainsMultipleClasses = isScopeHolderContainsMultipleClasses(clazz);
    // Suffix "0" marks a shared block and "1" a lone class, so each case keeps its own remembered
    // size.
    myDimensionServiceKey = DIMENSION_SERVICE_KEY_BASE + (myIsScopeContainsMultipleClasses ? "0" : "1");

    setTitle(PhpMoveClassDelegate.REFACTORING_NAME);

    myCreateNewFile = new NonFocusableCheckBox(PhpBundle.message("refactoring.move.class.new.file"));
    myDirectoryChoosePanel = new PhpPsrNamespacePanel(myProject, myClass.getNamespaceName(), myClass.getContainingFile()) {
      @Override
      public void customizePanel() {
        // The checkbox is always shown and starts checked; the listener then enables the directory
        // field only while it stays checked.
        myCreateNewFile.setSelected(true);
        myCreateNewFile.addChangeListener(new ChangeListener() {
          public void stateChanged(ChangeEvent e) {
            myDirectoryField.setEnabled(myCreateNewFile.isSelected());
          }
        });
        myDirectoryPanel.add(myCreateNewFile, BorderLayout.NORTH);
      }

      @Override
      @NotNull
      public String getNamespaceLabelText() {
        return PhpBundle.message("refactoring.move.class.title", myClass.getName());
      }
    };

    // Ties the panel's disposal to the dialog's, so it is released when the dialog closes.
    Disposer.register(getDisposable(), myDirectoryChoosePanel);
    // init builds the content through createCenterPanel, which needs myDirectoryChoosePanel, so it
    // comes last.
    init();
  }

  /**
   * True when the first GroupStatement under the use-operator scope has a direct child, other than
   * the class, that is a class or a function; functions count too. No scope or no group gives
   * false.
   */
  public static boolean isScopeHolderContainsMultipleClasses(@NotNull PhpClass clazz) {
    PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(clazz);
    GroupStatement groupStatement = PsiTreeUtil.findChildOfType(scopeHolder, GroupStatement.class);
    for (PhpPsiElement child = groupStatement == null ? null : groupStatement.getFirstPsiChild(); child != null; child = child.getNextPsiSibling()) {
      if (child != clazz && (child instanceof PhpClass || child instanceof Function)) {
        return true;
      }
    }

    return false;
  }

  protected void doAction() {
    // Saved first, so the search choices persist even when the dialog closes early or the name is
    // rejected.
    rememberSettings();

    String newNamespaceName = PhpLangUtil.toPresentableFQN(myDirectoryChoosePanel.getNamespaceName());
    // A namespace equal to the current one closes the dialog without refactoring, whatever the
    // new-file checkbox says.
    if (PhpLangUtil.equalsNamespaceNames(newNamespaceName, PhpLangUtil.toName(myClass.getNamespaceName()))) {
      doCancelAction();
      return;
    }

    // Matches in comments or plain text are shown in a preview before any change is applied.
    if (isSearchInComments() || isSearchInTextOccurrences()) {
      setPreviewResults(true);
    }

    // An empty name skips validation. Any other name must be a valid full namespace name, or the
    // error branch shows a message and the dialog stays open.
    if (!StringUtil.isNotEmpty(newNamespaceName) || PhpNameUtil.isValidNamespaceFullName(newNamespaceName)) {
      try {
        boolean createNewFile = shouldCreateNewFile();
        // Null when the checkbox is unchecked.
        PhpFileCreationInfo newFileConfiguration = createNewFileConfig(createNewFile);
        PhpMoveClassSettings settings = new PhpMoveClassSettings(myClass, newNamespaceName, newFileConfiguration, createNewFile, myIsScopeContainsMultipleClasses);
        invokeRefactoring(new PhpMoveClassProcessor(myProject, settings, isSearchInComments(), isSearchInTextOccurrences()));
      }
      catch (PhpFilePathValidationException e) {
        // A path error from building the file configuration is shown to the user, and no processor
        // is started.
        showErrorMessage(e.getMessage());
      }
    }
    else {
      String message = PhpBundle.message("refactoring.common.validation.namespace.name", newNamespaceName);
      showErrorMessage(message);
    }
  }

  private void rememberSettings() {
    PhpRefactoringSettings.getInstance().MOVE_CLASS_SEARCH_IN_COMMENTS_AND_STRINGS = isSearchInComments();
    PhpRefactoringSettings.getInstance().MOVE_CLASS_SEARCH_IN_TEXT_OCCURRENCES = isSearchInTextOccurrences();
  }

  /**
   * Returns null when no new file is wanted. Otherwise it builds a file named after the class with
   * the PHP default extension in the selected directory, so class Foo gives Foo.php, and it may
   * throw PhpFilePathValidationException.
   */
  @Nullable
  private PhpFileCreationInfo createNewFileConfig(boolean createNewFile) throws PhpFilePathValidationException {
    if (!createNewFile) {
      return null;
    }
    String fileName = myClass.getName() + "." + PhpFileType.INSTANCE.getDefaultExtension();
    return PhpFileCreationInfo.generateConfiguration(myProject, myDirectoryChoosePanel.getSelectedDirectory(), fileName);
  }

  private void showErrorMessage(String message) {
    CommonRefactoringUtil.showErrorMessage(getTitle(), message, getHelpId(), myProject);
  }

  private boolean shouldCreateNewFile() {
    return myCreateNewFile.isSelected();
  }

  /**
   * Two-column grid: the namespace panel spans both columns and takes the extra height, and the
   * two search checkboxes share the row below, starting from the values in PhpRefactoringSettings.
   */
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

  public JComponent getPreferredFocusedComponent() {
    return myDirectoryChoosePanel.getPreferredFocusedComponent();
  }

  protected String getDimensionServiceKey() {
    return myDimensionServiceKey;
  }

  @Nullable
  protected String getHelpId() {
    return "refactoring.moveClass";
  }
}
