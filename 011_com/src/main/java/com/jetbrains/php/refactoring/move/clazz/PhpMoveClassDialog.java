/*
 * Shows the dialog for moving a PHP class to another namespace and, if needed, to another
 * directory or file, and starts the move. The constructor first checks whether the class shares
 * its scope with other classes or functions. That flag picks the saved-size key, decides whether
 * the "new file" checkbox appears, and shapes the settings that doAction builds. doAction stores
 * the search options, checks the namespace and the class, builds optional file-creation info and
 * passes a PhpMoveClassProcessor to invokeRefactoring. The search checkboxes exist only after
 * init() has called createCenterPanel, so the isSearch* getters depend on that order.
 */
package com.jetbrains.php.refactoring.move.clazz;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.ui.RefactoringDialog;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.ui.NonFocusableCheckBox;
import com.intellij.util.ui.JBUI;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.refactoring.PhpFileCreationInfo;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.PhpRefactoringSettings;
import com.jetbrains.php.refactoring.move.statistics.PhpMoveRefactoringUsageCollector;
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

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMoveClassDialog extends RefactoringDialog {
  /**
   * The suffix "0" or "1" is appended to this base, so the two dialog layouts (with and without
   * the extract checkbox) keep separate saved sizes.
   */
  private static final String DIMENSION_SERVICE_KEY_BASE = "#com.jetbrains.php.refactoring.move.PhpMoveClassDialog#";

  private final PhpPsrNamespacePanel myDirectoryChoosePanel;

  /**
   * Added to the panel only when the class shares its scope; otherwise it stays detached and its
   * state is ignored by isExtractClassOptionEnabled.
   */
  final JCheckBox myExtractClassIntoSeparateFile;
  private JCheckBox myCbSearchInComments;
  private JCheckBox myCbSearchTextOccurrences;

  final PhpClass myClass;

  /**
   * Computed once in the constructor and not refreshed while the dialog is open.
   */
  final boolean myIsScopeContainsMultipleClasses;

  private final String myDimensionServiceKey;

  protected PhpMoveClassDialog(@NotNull Project project, @NotNull PhpClass clazz, boolean canBeParent) {
    super(project, canBeParent);

    myClass = clazz;
    myIsScopeContainsMultipleClasses = isScopeHolderContainsMultipleClasses(clazz);
    // For example, a class alone in its scope gets the base key plus "1".
    myDimensionServiceKey = DIMENSION_SERVICE_KEY_BASE + (myIsScopeContainsMultipleClasses ? "0" : "1");

    setTitle(PhpMoveClassDelegate.getRefactoringNameText());

    myExtractClassIntoSeparateFile= new NonFocusableCheckBox(PhpBundle.message("refactoring.move.class.new.file"));

    myDirectoryChoosePanel = new PhpPsrNamespacePanel(myProject, myClass.getNamespaceName(),
      myClass.getContainingFile(),
      JBUI.insets(2)) {
      @Override
      public void customizePanel() {
        // The box starts checked, and the directory field tracks its state: unchecking it means
        // the class stays in its current file, so no target directory applies.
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
      public @NotNull @Nls String getNamespaceLabelText() {
        return PhpBundle.message("refactoring.move.class.title", myClass.getName());
      }
    };
    // Ties the panel's lifetime to the dialog so it is disposed when the dialog closes.
    Disposer.register(getDisposable(), myDirectoryChoosePanel);

    // init() builds the UI through createCenterPanel, which creates the two search checkboxes;
    // calling the isSearch* getters before this would dereference null fields.
    init();
  }

  /**
   * Finds the scope used for use statements, takes the first GroupStatement found beneath it, and
   * scans that statement's direct PSI children for any class or function other than clazz. For
   * example, two classes A and B in one namespace block give true for A, while a file holding only
   * A gives false. If no GroupStatement exists, the loop never runs and the result is false.
   */
  public static boolean isScopeHolderContainsMultipleClasses(@NotNull PhpClass clazz) {
    PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(clazz);

    GroupStatement groupStatement = (GroupStatement)PsiTreeUtil.findChildOfType(scopeHolder, GroupStatement.class);
    PhpPsiElement child = groupStatement == null ? null : groupStatement.getFirstPsiChild();
    for (; child != null; child = child.getNextPsiSibling()) {
      if (child != clazz && (child instanceof PhpClass || child instanceof Function)) return true;
    }
    return false;
  }

  @Override
  protected void doAction() {
    // Runs before validation, so the checkbox choices are kept even when the attempt fails below.
    rememberSettings();

    String newNamespaceName = PhpLangUtil.toPresentableFQN(myDirectoryChoosePanel.getNamespaceName());

    // The class stays in its shared file and the namespace is unchanged, so there is nothing to
    // move; the dialog closes as a cancel, which also records the cancel statistic.
    if (myIsScopeContainsMultipleClasses && !myExtractClassIntoSeparateFile.isSelected() &&
      PhpLangUtil.equalsNamespaceNames(newNamespaceName, PhpLangUtil.toName(myClass.getNamespaceName()))) {
      doCancelAction();
      return;
    }

    // Text and comment matches are not code references, so the user is made to review them in a
    // preview.
    if (isSearchInComments() || isSearchInTextOccurrences()) {
      setPreviewResults(true);
    }

    // An empty name skips this check entirely; only a non-empty name must be a valid namespace for
    // the project's language level.
    if (StringUtil.isNotEmpty(newNamespaceName) &&
      !PhpNameUtil.isValidNamespaceFullName(newNamespaceName, PhpLanguageLevel.current(myProject))) {
      final String message = PhpBundle.message("refactoring.common.validation.namespace.name", newNamespaceName);
      showErrorMessage(message);
      return;
    }

    // The class element can become invalid while the dialog is open, for example after an edit to
    // its file.
    if (!myClass.isValid()) {
      showErrorMessage(PhpBundle.message("refactoring.common.validation.class.psi", myClass.getNameCS()));
      return;
    }

    try {
      final boolean extractClass = isExtractClassOptionEnabled();
      // Even when extraction is on, createNewFileConfig can return null if nothing about the file
      // location changes.
      final PhpFileCreationInfo newFileConfiguration = extractClass ? createNewFileConfig() : null;

      final PhpMoveClassSettings settings = new PhpMoveClassSettings(myClass, newNamespaceName, newFileConfiguration,
                                                              myIsScopeContainsMultipleClasses, extractClass);

      invokeRefactoring(new PhpMoveClassProcessor(myProject, settings, isSearchInComments(), isSearchInTextOccurrences()));
    }
    catch (PhpFilePathValidationException ex) {
      showErrorMessage(ex.getMessage());
    }
  }

  @Override
  public void doCancelAction() {
    PhpMoveRefactoringUsageCollector.triggerMoveRefactoringCancelled(myProject, "move.class");
    super.doCancelAction();
  }

  private void rememberSettings() {
    // These global values pre-select the checkboxes in createCenterPanel the next time the dialog
    // opens.
    PhpRefactoringSettings.getInstance().MOVE_CLASS_SEARCH_IN_COMMENTS_AND_STRINGS = isSearchInComments();
    PhpRefactoringSettings.getInstance().MOVE_CLASS_SEARCH_IN_TEXT_OCCURRENCES = isSearchInTextOccurrences();
  }

  /**
   * Returns null when the class is alone in its file and the chosen directory is its current one:
   * the file stays in place and only the namespace changes. Otherwise it plans a new file named
   * after the class plus the default PHP extension, such as Foo plus "." plus that extension for
   * class Foo, in the chosen directory.
   */
  private @Nullable PhpFileCreationInfo createNewFileConfig() throws PhpFilePathValidationException {
    PsiDirectory file = myClass.getContainingFile().getContainingDirectory();
    String directory = myDirectoryChoosePanel.getSelectedDirectory();

    if (!myIsScopeContainsMultipleClasses && FileUtil.pathsEqual(file.getVirtualFile().getPath(), directory)) {
      return null;
    }

    String fileName = myClass.getName() + "." + PhpFileType.INSTANCE.getDefaultExtension();
    return PhpFileCreationInfo.generateConfiguration(myProject, directory, fileName);
  }

  private void showErrorMessage(@NlsContexts.DialogMessage String message) {
    CommonRefactoringUtil.showErrorMessage(getTitle(), message, getHelpId(), myProject);
  }

  private boolean isExtractClassOptionEnabled() {
    // True when the class is alone in its scope, because the whole file moves, or when the user
    // asked to extract it.
    return !myIsScopeContainsMultipleClasses || myExtractClassIntoSeparateFile.isSelected();
  }

  @Override
  protected JComponent createCenterPanel() {
    // The namespace panel spans two columns and takes all extra space; the two search checkboxes
    // sit below it with zero vertical weight.
    JPanel panel = new JPanel(new GridBagLayout());

    GridBagConstraints gbConstraints = new GridBagConstraints();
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
   * Initial focus goes to the namespace panel's input rather than to the checkboxes.
   */
  public JComponent getPreferredFocusedComponent() {
    return myDirectoryChoosePanel.getPreferredFocusedComponent();
  }

  @Override
  protected String getDimensionServiceKey() {
    return myDimensionServiceKey;
  }

  @Override
  protected @Nullable String getHelpId() {
    // Also passed to every error dialog raised through showErrorMessage.
    return "refactoring.moveClass";
  }
}
