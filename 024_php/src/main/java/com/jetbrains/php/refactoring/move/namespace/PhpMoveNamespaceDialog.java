/*
 * Runs a dialog that moves a PHP namespace to a new name and, optionally, a new directory. The
 * constructor builds a namespace/directory panel prefilled with the current name, and
 * createCenterPanel places it above two search checkboxes. On OK, doAction saves the checkbox
 * state and stops early if the name is unchanged or invalid. Otherwise it looks up every
 * declaration of the old namespace in the index and maps old file paths to new file
 * configurations, covering the origin file plus other declarations and child namespaces confirmed
 * in a second dialog. It then passes that map to PhpMoveNamespaceProcessor; a null map at any
 * stage means the user cancelled, and nothing is refactored.
 */
package com.jetbrains.php.refactoring.move.namespace;

import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.ui.RefactoringDialog;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.ui.NonFocusableCheckBox;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.refactoring.PhpFileCreationInfo;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.PhpRefactoringSettings;
import com.jetbrains.php.refactoring.validation.PhpFilePathValidationException;
import com.jetbrains.php.roots.ui.PhpPsrNamespacePanel;

import gnu.trove.THashMap;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMoveNamespaceDialog extends RefactoringDialog {
  private static final String HELP_ID = "refactoring.move.namespace";
  /**
   * Returned by getDimensionServiceKey, so the dialog's size and position are remembered under
   * this key.
   */
  private static final String DIMENSION_SERVICE_KEY = "#com.jetbrains.php.refactoring.move.namespace.PhpMoveNamespaceDialog#";

  private JPanel myMainPanel;
  private PhpPsrNamespacePanel myDirectoryChoosePanel;
  private JCheckBox myCbSearchInComments;
  private JCheckBox myCbSearchTextOccurrences;
  /**
   * The declaration the dialog was opened on; its FQN is asserted non-null in doAction, and its
   * file's directory is the base for every directory suggestion.
   */
  private PhpNamespace myNamespace;

  protected PhpMoveNamespaceDialog(@NotNull Project project, @NotNull PhpNamespace namespace, boolean canBeParent) {
    super(project, canBeParent);
    myNamespace = namespace;
    // The panel starts with the current name, from getNamespaceFullName, and the file holding the
    // declaration; only its namespace label text is overridden.
    myDirectoryChoosePanel = new PhpPsrNamespacePanel(myProject, getNamespaceFullName(), myNamespace.getContainingFile()) {
      @Override
      @NotNull
      public String getNamespaceLabelText() {
        return PhpBundle.message("refactoring.move.namespace.new.namespace");
      }
    };
    // Ties the panel's disposal to the dialog's disposable, so it is released when the dialog
    // closes.
    Disposer.register(getDisposable(), myDirectoryChoosePanel);
    setTitle(PhpBundle.message("refactoring.move.namespace.title", myNamespace.getName()));
    // Must run after the panel is created, because init builds the content through
    // createCenterPanel, which adds myDirectoryChoosePanel to the layout.
    init();
  }

  /**
   * A null FQN gives an empty string; otherwise the FQN is converted with PhpLangUtil.toName
   * before being shown in the panel.
   */
  private String getNamespaceFullName() {
    String fqn = myNamespace.getFQN();
    return fqn == null ? "" : PhpLangUtil.toName(fqn);
  }

  @Override
  protected void doAction() {
    // Saved before any early return, so the checkbox choices persist even when the move is skipped
    // or rejected below.
    rememberSettings();

    String newNamespaceName = myDirectoryChoosePanel.getNamespaceName();
    String oldNamespaceFqn = myNamespace.getFQN();
    assert oldNamespaceFqn != null;
    // The typed name is compared with the presentable form of the old FQN; if they are equal,
    // nothing would change and the dialog closes as if cancelled.
    if (PhpLangUtil.equalsNamespaceNames(newNamespaceName, PhpLangUtil.toPresentableFQN(oldNamespaceFqn))) {
      doCancelAction();
      return;
    }

    // Matches in comments and plain text are not code references, so these searches force a
    // preview where the user can review them.
    if (isSearchInComments() || isSearchInTextOccurrences()) {
      setPreviewResults(true);
    }

    // The name is checked again here, so an invalid name reported at OK time shows an error and
    // the action stops.
    ValidationInfo error = findValidationError();
    if (error != null) {
      showErrorMessage(error.message);
      return;
    }
    try {
      // The index lookup returns all declarations of the old FQN across the project, since a
      // namespace can be declared in several files.
      Collection<PhpNamespace> declarations = PhpIndex.getInstance(myProject).getNamespacesByName(oldNamespaceFqn);
      VirtualFile oldFile = myNamespace.getContainingFile().getVirtualFile();
      String newDirectory = myDirectoryChoosePanel.getSelectedDirectory();

      Map<String, PhpFileCreationInfo> pathMapper =
        createMoveFilePathMappings(oldFile, newDirectory, newNamespaceName, declarations);

      // A null map means the user cancelled the progress or the related-namespaces dialog, so no
      // processor is created.
      if (pathMapper != null) {
        PhpMoveNamespaceProcessor processor =
          new PhpMoveNamespaceProcessor(myProject, declarations, newNamespaceName, pathMapper,
                                        isSearchInComments(), isSearchInTextOccurrences());
        invokeRefactoring(processor);
      }
    }
    catch (PhpFilePathValidationException e) {
      showErrorMessage(e.getMessage());
    }
  }

  @Nullable //move canceled
  protected Map<String, PhpFileCreationInfo> createMoveFilePathMappings(@NotNull VirtualFile oldFile, @NotNull String newDirectory,
                                                                        @NotNull String newNamespaceName,
                                                                        @NotNull Collection<PhpNamespace> namespaces)
    throws PhpFilePathValidationException {

    String oldDirectory = PathUtil.getParentPath(oldFile.getPath());

    THashMap<String, PhpFileCreationInfo> pathMapper = new THashMap<String, PhpFileCreationInfo>();
    // The origin file is mapped only when the target directory differs. Example: for
    // /src/A/Foo.php moved to /src/B, the key /src/A/Foo.php maps to a Foo.php configuration in
    // /src/B; with a target of /src/A, nothing is added here.
    if (!FileUtil.namesEqual(oldDirectory, newDirectory)) {
      PhpFileCreationInfo fileConfiguration = PhpFileCreationInfo.generateConfiguration(myProject, newDirectory, oldFile.getName());
      pathMapper.put(oldFile.getPath(), fileConfiguration);
    }

    Map<String, PhpFileCreationInfo> moveData = collectMoveRelatedNamespaceData(newNamespaceName, newDirectory, namespaces);
    if (moveData == null) {
      return null;
    }
    // Related entries are merged after the origin entry, so an entry with the same path key
    // replaces it.
    pathMapper.putAll(moveData);
    return pathMapper;
  }

  private void rememberSettings() {
    PhpRefactoringSettings.getInstance().MOVE_NAMESPACE_SEARCH_IN_COMMENTS_AND_STRINGS = isSearchInComments();
    PhpRefactoringSettings.getInstance().MOVE_NAMESPACE_SEARCH_IN_TEXT_OCCURRENCES = isSearchInTextOccurrences();
  }

  @Nullable //move canceled
  protected Map<String, PhpFileCreationInfo> collectMoveRelatedNamespaceData(@NotNull String newNamespaceName,
                                                                             @NotNull String newMainDirectory,
                                                                             @NotNull Collection<PhpNamespace> declarations) {
    // Final so the runnable can fill it; it is read only after the synchronous progress call
    // returns.
    final List<PhpNamespace> childNamespaces = new ArrayList<PhpNamespace>();
    Runnable runnable = new Runnable() {
      public void run() {
        childNamespaces.addAll(PhpMoveNamespaceUsageSearcher.getInstance(myProject).findChildNamespaceDeclarations(myNamespace));
      }
    };
    String title = PhpBundle.message("refactoring.move.related.namespace.collect.title");
    // Child lookup runs under a cancellable modal progress; cancelling returns null, the same as a
    // declined dialog.
    boolean complete = ProgressManager.getInstance().runProcessWithProgressSynchronously(runnable, title, true, null, myMainPanel);
    if (!complete) {
      return null;
    }

    List<PhpMoveNamespaceData> moveData = suggestRelatedDirectories(myNamespace, newNamespaceName, newMainDirectory, declarations,
                                                                    childNamespaces);

    // The related dialog appears only when there are other declarations or child namespaces. Its
    // edited mapping is used on OK, and null is returned on cancel. With nothing related, an empty
    // map lets the move go ahead with the origin file alone.
    if (!moveData.isEmpty()) {
      PhpMoveRelatedNamespacesDialog dialog = new PhpMoveRelatedNamespacesDialog(myProject, moveData);
      dialog.show();
      return dialog.isOK() ? dialog.getFileMoveData() : null;
    }
    return ContainerUtil.newHashMap();
  }

  @NotNull
  protected static List<PhpMoveNamespaceData> suggestRelatedDirectories(@NotNull PhpNamespace namespace,
                                                                        @NotNull String newNamespaceName,
                                                                        @NotNull String newMainDirectory,
                                                                        @NotNull Collection<PhpNamespace> declarations,
                                                                        @NotNull Collection<PhpNamespace> childNamespaces) {
    // A lone declaration with no children needs no extra moves, so the related dialog is skipped.
    if (declarations.size() == 1 && childNamespaces.isEmpty()) {
      return ContainerUtil.emptyList();
    }
    List<PhpMoveNamespaceData> moveData = new ArrayList<PhpMoveNamespaceData>();
    PsiDirectory directory = namespace.getContainingFile().getContainingDirectory();
    assert directory != null : "Can not find namespace directory";
    VirtualFile oldMainDirectory = directory.getVirtualFile();
    for (PhpNamespace declaration : declarations) {
      // The origin is excluded by identity, because its own move is handled in
      // createMoveFilePathMappings.
      if (namespace != declaration) {
        PsiDirectory namespaceDir = declaration.getContainingFile().getContainingDirectory();
        //declarations without a containing directory are skipped
        if (namespaceDir != null) {
          VirtualFile namespaceDirFile = namespaceDir.getVirtualFile();
          // Declarations in the origin's directory follow it to the new main directory; those
          // elsewhere keep their own directory but still take the new namespace name.
          String suggestedDir = FileUtil.namesEqual(oldMainDirectory.getPath(), namespaceDirFile.getPath()) ?
                                newMainDirectory : namespaceDirFile.getPath();
          moveData.add(new PhpMoveNamespaceData(declaration, newNamespaceName, suggestedDir));
        }
      }
    }

    String originFqn = namespace.getFQN();
    assert originFqn != null;
    for (PhpNamespace declaration : childNamespaces) {
      String fqn = declaration.getFQN();
      // Each child FQN must strictly extend the origin FQN, which lets the suffix be cut off by
      // length.
      assert fqn != null && originFqn.length() < fqn.length() && fqn.startsWith(originFqn);
      // Example: origin \A\B, child \A\B\C and new name X\Y give the suffix \C, so the string
      // X\Y\C is passed to toFQN.
      String newFqn = PhpLangUtil.toFQN(newNamespaceName + fqn.substring(originFqn.length()));

      // Invalid child declarations are dropped and never offered for moving.
      if (declaration.isValid()) {
        VirtualFile dir = declaration.getContainingFile().getContainingDirectory().getVirtualFile();
        // Example: with the origin in /src/A, a child in /src/A/C is suggested newMain/C, and a
        // child in /src/A itself is suggested newMain. A child in /lib/X lies outside the base, so
        // it keeps /lib/X.
        String relativePath = getRelativePath(oldMainDirectory, dir.getPath());
        if (relativePath != null) {
          String suggestedDir = newMainDirectory + (StringUtil.isEmpty(relativePath) ? "" : '/' + relativePath);
          moveData.add(new PhpMoveNamespaceData(declaration, newFqn, suggestedDir));
        }
        else {
          moveData.add(new PhpMoveNamespaceData(declaration, newFqn, dir.getPath()));
        }
      }
    }
    return moveData;
  }

  @Nullable
  private static String getRelativePath(@NotNull VirtualFile baseDir, @NotNull String filePath) {
    // Null, meaning no relative path, and any result starting with ".." (a directory outside the
    // base) both give null; "." means the same directory and becomes an empty string.
    final String relativeDirPath = FileUtil.getRelativePath(baseDir.getPath(), filePath, '/');
    if (relativeDirPath != null && !StringUtil.startsWith(relativeDirPath, "..")) {
      return StringUtil.equals(relativeDirPath, ".") ? "" : relativeDirPath;
    }
    return null;
  }

  private ValidationInfo findValidationError() {
    String namespaceName = myDirectoryChoosePanel.getNamespaceName();
    // An empty name passes this check; only a non-empty name must be a valid full namespace name.
    if (StringUtil.isNotEmpty(namespaceName) && !PhpNameUtil.isValidNamespaceFullName(namespaceName)) {
      String message = PhpBundle.message("refactoring.common.validation.namespace.name", namespaceName);
      return new ValidationInfo(message, myDirectoryChoosePanel.getNamespaceField());
    }
    return null;
  }

  @Override
  @Nullable
  protected ValidationInfo doValidate() {

    // The namespace check runs before the base class validation, so its message, attached to the
    // namespace field, takes priority.
    ValidationInfo error = findValidationError();
    if (error != null) {
      return error;
    }
    return super.doValidate();
  }

  protected boolean postponeValidation() {
    return false;
  }

  private void showErrorMessage(@NotNull String message) {
    CommonRefactoringUtil.showErrorMessage(getTitle(), message, getHelpId(), myProject);
  }

  @Override
  @Nullable
  protected JComponent createCenterPanel() {
    myMainPanel = new JPanel(new GridBagLayout());
    GridBagConstraints gbConstraints = new GridBagConstraints();

    gbConstraints.insets = new Insets(0, 0, 8, 0);
    // The namespace panel spans both columns and takes all extra space in both directions.
    gbConstraints.gridwidth = 2;
    gbConstraints.gridx = 0;
    gbConstraints.weightx = 1;
    gbConstraints.weighty = 1;
    gbConstraints.fill = GridBagConstraints.BOTH;
    myMainPanel.add(myDirectoryChoosePanel, gbConstraints);

    gbConstraints.insets = new Insets(0, 0, 4, 0);
    gbConstraints.gridwidth = 1;
    gbConstraints.gridx = 0;
    gbConstraints.weightx = 1;
    // Checkbox rows get no extra vertical space, so resizing grows only the panel above; the
    // second checkbox keeps this weighty.
    gbConstraints.weighty = 0;
    gbConstraints.fill = GridBagConstraints.HORIZONTAL;
    myCbSearchInComments = new NonFocusableCheckBox();
    myCbSearchInComments.setText(RefactoringBundle.getSearchInCommentsAndStringsText());
    // The initial state comes from the project settings written by rememberSettings on the last
    // OK.
    myCbSearchInComments.setSelected(PhpRefactoringSettings.getInstance().MOVE_NAMESPACE_SEARCH_IN_COMMENTS_AND_STRINGS);
    myMainPanel.add(myCbSearchInComments, gbConstraints);

    gbConstraints.insets = new Insets(0, 0, 4, 0);
    // A gridwidth of 0 equals GridBagConstraints.REMAINDER, so this checkbox ends the row it
    // shares with the comments checkbox.
    gbConstraints.gridwidth = 0;
    gbConstraints.gridx = 1;
    gbConstraints.weightx = 1;
    gbConstraints.fill = GridBagConstraints.HORIZONTAL;
    myCbSearchTextOccurrences = new NonFocusableCheckBox();
    myCbSearchTextOccurrences.setText(RefactoringBundle.getSearchForTextOccurrencesText());
    myCbSearchTextOccurrences.setSelected(PhpRefactoringSettings.getInstance().MOVE_NAMESPACE_SEARCH_IN_TEXT_OCCURRENCES);
    myMainPanel.add(myCbSearchTextOccurrences, gbConstraints);

    return myMainPanel;
  }

  public boolean isSearchInComments() {
    return myCbSearchInComments.isSelected();
  }

  public boolean isSearchInTextOccurrences() {
    return myCbSearchTextOccurrences.isSelected();
  }

  @Nullable
  public JComponent getPreferredFocusedComponent() {
    // Focus starts in the namespace field, since the new name is the main input.
    return myDirectoryChoosePanel.getNamespaceField();
  }

  @Nullable
  @Override
  protected String getHelpId() {
    return HELP_ID;
  }

  @Nullable
  protected String getDimensionServiceKey() {
    return DIMENSION_SERVICE_KEY;
  }
}
