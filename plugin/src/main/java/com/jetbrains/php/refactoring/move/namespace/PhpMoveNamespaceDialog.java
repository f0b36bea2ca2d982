/*
 * Dialog for moving a PHP namespace: it reads a new namespace name and target directory from a PSR
 * panel, checks them, and passes a map from old file paths to creation info to
 * PhpMoveNamespaceProcessor. doAction saves the checkbox choices, cancels if the name is
 * unchanged, forces a preview when comment or text search is on, and validates the name. It then
 * builds the path map. The file of the chosen declaration is mapped when its directory changes.
 * Other declarations of the same name, and child namespaces found under a progress bar, are
 * confirmed in PhpMoveRelatedNamespacesDialog.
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
import com.jetbrains.php.refactoring.ui.PhpPsrNamespacePanel;
import com.jetbrains.php.refactoring.validation.PhpFilePathValidationException;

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
  private static final String DIMENSION_SERVICE_KEY = "#com.jetbrains.php.refactoring.move.namespace.PhpMoveNamespaceDialog#";

  private JPanel myMainPanel;
  private PhpPsrNamespacePanel myDirectoryChoosePanel;
  private JCheckBox myCbSearchInComments;
  private JCheckBox myCbSearchTextOccurrences;
  /**
   * The declaration the dialog was opened on; its file's directory is the base against which
   * related declarations get their suggested directories.
   */
  private PhpNamespace myNamespace;

  protected PhpMoveNamespaceDialog(@NotNull Project project,
                                   @NotNull PhpNamespace namespace,
                                   boolean canBeParent) {
    super(project, canBeParent);
    myNamespace = namespace;
    // Seeded with the current name in presentable form and the declaring file; only the label text
    // is overridden.
    myDirectoryChoosePanel = new PhpPsrNamespacePanel(myProject, getNamespaceFullName(), myNamespace.getContainingFile()) {
      @NotNull
      @Override
      public String getNamespaceLabelText() {
        return PhpBundle.message("refactoring.move.namespace.new.namespace");
      }
    };
    // Disposes the panel together with the dialog.
    Disposer.register(getDisposable(), myDirectoryChoosePanel);

    setTitle(PhpBundle.message("refactoring.move.namespace.title", myNamespace.getName()));
    // init() builds the content through createCenterPanel, which adds myDirectoryChoosePanel, so
    // the panel must exist before this call.
    init();
  }

  private String getNamespaceFullName() {
    final String fqn = myNamespace.getFQN();
    // Falls back to an empty string so the panel always receives a non-null name.
    return fqn == null ? "" : PhpLangUtil.toPresentableFQN(fqn);
  }

  @Override
  protected void doAction() {
    // Runs before any early return, so the checkbox choices are saved even when the move is
    // cancelled below.
    rememberSettings();

    String newNamespaceName = myDirectoryChoosePanel.getNamespaceName();
    final String oldNamespaceFqn = myNamespace.getFQN();
    assert oldNamespaceFqn != null;
    // The panel yields a presentable name, so the old FQN is converted to the same form before
    // comparing.
    if (PhpLangUtil.equalsNamespaceNames(newNamespaceName, PhpLangUtil.toPresentableFQN(oldNamespaceFqn))) {
      // namespace not changed, cancel
      doCancelAction();
      return;
    }
    // Forces the usage preview whenever matches in comments or plain text are also searched.
    if (isSearchInComments() || isSearchInTextOccurrences()) {
      setPreviewResults(true);
    }

    // Repeats the check that doValidate runs, so an invalid name never reaches the processor.
    ValidationInfo error = findValidationError();
    if (error != null) {
      showErrorMessage(error.message);
      return;
    }

    try {
      Collection<PhpNamespace> declarations = PhpIndex.getInstance(myProject).getNamespacesByName(oldNamespaceFqn);

      VirtualFile oldFile = myNamespace.getContainingFile().getVirtualFile();
      String newDirectory = myDirectoryChoosePanel.getSelectedDirectory();
      // Can throw PhpFilePathValidationException while creating target file info; the catch below
      // shows it and keeps the dialog open.
      Map<String, PhpFileCreationInfo> pathMapper = createMoveFilePathMappings(oldFile, newDirectory, newNamespaceName, declarations);

      // A null map means the user cancelled the child search or declined the related-namespaces
      // dialog, so nothing is refactored.
      if (pathMapper != null) {
        PhpMoveNamespaceProcessor processor = new PhpMoveNamespaceProcessor(myProject, declarations, newNamespaceName, pathMapper,
                                                                            isSearchInComments(), isSearchInTextOccurrences());
        invokeRefactoring(processor);
      }
    }
    catch (PhpFilePathValidationException e) {
      showErrorMessage(e.getMessage());
    }
  }

  /**
   * Keys are old file paths and values describe the file to create. Entries from the
   * related-namespaces step are added last with putAll, so they replace the entry for the chosen
   * file if the same path appears there. Returns null when that step is cancelled or declined.
   */
  @Nullable
  protected Map<String, PhpFileCreationInfo> createMoveFilePathMappings(@NotNull VirtualFile oldFile,
                                                                        @NotNull String newDirectory,
                                                                        @NotNull String newNamespaceName,
                                                                        @NotNull Collection<PhpNamespace> namespaces) throws PhpFilePathValidationException {
    final String oldDirectory = PathUtil.getParentPath(oldFile.getPath());
    THashMap<String, PhpFileCreationInfo> pathMapper = new THashMap<>();

    // The comparison uses FileUtil.namesEqual, so case-insensitive file systems treat paths that
    // differ only in case as the same directory and add no entry.
    if (!FileUtil.namesEqual(oldDirectory, newDirectory)) {
      final PhpFileCreationInfo fileConfiguration = PhpFileCreationInfo.generateConfiguration(myProject, newDirectory, oldFile.getName());
      pathMapper.put(oldFile.getPath(), fileConfiguration);
    }

    // collect data about related namespaces
    Map<String, PhpFileCreationInfo> moveData = collectMoveRelatedNamespaceData(newNamespaceName, newDirectory, namespaces);
    if (moveData == null) return null;

    pathMapper.putAll(moveData);
    return pathMapper;
  }

  private void rememberSettings() {
    PhpRefactoringSettings.getInstance().MOVE_NAMESPACE_SEARCH_IN_COMMENTS_AND_STRINGS = isSearchInComments();
    PhpRefactoringSettings.getInstance().MOVE_NAMESPACE_SEARCH_IN_TEXT_OCCURRENCES = isSearchInTextOccurrences();
  }

  /**
   * Finds child namespaces synchronously under a cancellable modal progress. Returns null if the
   * progress is cancelled or the follow-up dialog is declined, an empty map when there is nothing
   * related, and otherwise the file mapping chosen in that dialog.
   */
  @Nullable
  protected Map<String, PhpFileCreationInfo> collectMoveRelatedNamespaceData(@NotNull final String newNamespaceName,
                                                                             @NotNull String newMainDirectory,
                                                                             @NotNull Collection<PhpNamespace> declarations) {
    final List<PhpNamespace> childNamespaces = new ArrayList<>();
    // Fills the captured list from the progress run, because a Runnable cannot return a value.
    Runnable runnable = new Runnable() {
      public void run() {
        childNamespaces.addAll(PhpMoveNamespaceUsageSearcher.getInstance(myProject).findChildNamespaceDeclarations(myNamespace));
      }
    };

    final String title = PhpBundle.message("refactoring.move.related.namespace.collect.title");
    boolean complete = ProgressManager.getInstance().runProcessWithProgressSynchronously(runnable, title, true, null, myMainPanel);
    // Cancelling the progress returns null, the same as a declined dialog.
    if (!complete) return null;

    // build dialog
    final List<PhpMoveNamespaceData> moveData = suggestRelatedDirectories(myNamespace, newNamespaceName, newMainDirectory, declarations, childNamespaces);
    if (!moveData.isEmpty()) {
      PhpMoveRelatedNamespacesDialog dialog = new PhpMoveRelatedNamespacesDialog(myProject, moveData);
      dialog.show();
      return dialog.isOK() ? dialog.getFileMoveData() : null;
    }
    else {
      return ContainerUtil.newHashMap();
    }
  }

  /**
   * Suggests a target for each other declaration of the same name and for each child namespace. A
   * same-name declaration in the old main directory goes to newMainDirectory; elsewhere it keeps
   * its directory. For a child, the suffix after the old FQN is appended to the new name. Example:
   * old \A\B, child \A\B\C\D, new X\Y gives toFQN("X\Y\C\D"). If the old main directory is
   * /src/A/B and the child is in /src/A/B/C/D, the suggestion is newMainDirectory + "/C/D".
   */
  @NotNull
  protected static List<PhpMoveNamespaceData> suggestRelatedDirectories(@NotNull PhpNamespace namespace,
                                                                       @NotNull String newNamespaceName,
                                                                       @NotNull String newMainDirectory,
                                                                       @NotNull Collection<PhpNamespace> declarations,
                                                                       @NotNull Collection<PhpNamespace> childNamespaces) {
    // A single declaration with no children leaves nothing to ask about, so the second dialog is
    // skipped.
    if (declarations.size() == 1 && childNamespaces.isEmpty()) {
      return ContainerUtil.emptyList();
    }
    List<PhpMoveNamespaceData> moveData = new ArrayList<>();

    // collect move namespaces
    final PsiDirectory directory = namespace.getContainingFile().getContainingDirectory();
    assert directory != null : "Can not find namespace directory";

    final VirtualFile oldMainDirectory = directory.getVirtualFile();
    for (PhpNamespace declaration : declarations) {
      // Identity check skips the chosen declaration; createMoveFilePathMappings maps its file
      // itself.
      if (namespace == declaration) continue;

      final PsiDirectory namespaceDir = declaration.getContainingFile().getContainingDirectory();
      // Declarations whose file has no directory get no entry.
      if (namespaceDir != null) {
        final VirtualFile namespaceDirFile = namespaceDir.getVirtualFile();
        final String suggestedDir = FileUtil.namesEqual(oldMainDirectory.getPath(), namespaceDirFile.getPath()) ? newMainDirectory : namespaceDirFile.getPath();
        moveData.add(new PhpMoveNamespaceData(declaration, newNamespaceName, suggestedDir));
      }
    }

    // collect related namespaces
    final String originFqn = namespace.getFQN();
    assert originFqn != null;

    for (PhpNamespace declaration : childNamespaces) {
      final String fqn = declaration.getFQN();
      // Every child FQN must be strictly longer than the origin and start with it, so the
      // substring below is the non-empty suffix.
      assert fqn != null && originFqn.length() < fqn.length() && fqn.startsWith(originFqn);

      String newFqn = PhpLangUtil.toFQN(newNamespaceName + fqn.substring(originFqn.length()));

      // Children whose PSI is no longer valid are dropped.
      if (declaration.isValid()) {
        final VirtualFile dir = declaration.getContainingFile().getContainingDirectory().getVirtualFile();
        String relativePath = getRelativePath(oldMainDirectory, dir.getPath());
        if (relativePath != null) {
          // An empty relative path means the child sits in the old main directory itself, so it
          // goes straight to newMainDirectory.
          String suggestedDir = newMainDirectory + (StringUtil.isEmpty(relativePath) ? "" : '/' + relativePath);
          moveData.add(new PhpMoveNamespaceData(declaration, newFqn, suggestedDir));
        } else {
          // not in directory structure, not moved.
          moveData.add(new PhpMoveNamespaceData(declaration, newFqn, dir.getPath()));
        }
      }
    }

    return moveData;
  }

  /**
   * Returns null when filePath is outside baseDir, an empty string when it is baseDir itself, and
   * otherwise a '/'-separated path. Example: base /src with /src/a/b gives "a/b", while /lib gives
   * "../lib" and so null.
   */
  @Nullable
  public static String getRelativePath(@NotNull VirtualFile baseDir, @NotNull String filePath) {
    final String relativeDirPath = FileUtil.getRelativePath(baseDir.getPath(), filePath, '/');
    if (relativeDirPath == null || StringUtil.startsWith(relativeDirPath, "..")) {
      // not under the base directory
      return null;
    } else {
      boolean isSubDir = !StringUtil.equals(relativeDirPath, ".");
      return isSubDir ? relativeDirPath : "";
    }
  }

  private ValidationInfo findValidationError() {
    String namespaceName = myDirectoryChoosePanel.getNamespaceName();
    // An empty name passes; any other name must be a valid full namespace name, and the error is
    // attached to the namespace field.
    if (StringUtil.isNotEmpty(namespaceName) && !PhpNameUtil.isValidNamespaceFullName(namespaceName)) {
      String message = PhpBundle.message("refactoring.common.validation.namespace.name", namespaceName);
      return new ValidationInfo(message, myDirectoryChoosePanel.getNamespaceField());
    }
    return null;
  }

  @Nullable
  @Override
  protected ValidationInfo doValidate() {
    ValidationInfo error = findValidationError();
    if (error != null) {
      return error;
    }
    return super.doValidate();
  }

  @Override
  protected boolean postponeValidation() {
    return false;
  }

  private void showErrorMessage(@NotNull String message) {
    CommonRefactoringUtil.showErrorMessage(getTitle(), message, getHelpId(), myProject);
  }

  @Override
  @Nullable
  protected JComponent createCenterPanel() {
    // The namespace panel spans two columns and is the only part with vertical weight, so it takes
    // any extra height. The checkboxes below have zero vertical weight and only stretch
    // horizontally.
    myMainPanel = new JPanel(new GridBagLayout());
    GridBagConstraints gbConstraints = new GridBagConstraints();

    // create namespace chooser panel
    gbConstraints.insets = new Insets(0, 0, 8, 0);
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
    gbConstraints.weighty = 0;
    gbConstraints.fill = GridBagConstraints.HORIZONTAL;
    myCbSearchInComments = new NonFocusableCheckBox();
    myCbSearchInComments.setText(RefactoringBundle.getSearchInCommentsAndStringsText());
    myCbSearchInComments.setSelected(PhpRefactoringSettings.getInstance().MOVE_NAMESPACE_SEARCH_IN_COMMENTS_AND_STRINGS);
    myMainPanel.add(myCbSearchInComments, gbConstraints);

    gbConstraints.insets = new Insets(0, 0, 4, 0);
    // REMAINDER makes this checkbox the last cell in its row.
    gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gbConstraints.gridx = 1;
    gbConstraints.weightx = 1;
    gbConstraints.fill = GridBagConstraints.HORIZONTAL;
    myCbSearchTextOccurrences = new NonFocusableCheckBox();
    myCbSearchTextOccurrences.setText(RefactoringBundle.getSearchForTextOccurrencesText());
    myCbSearchTextOccurrences.setSelected(PhpRefactoringSettings.getInstance().MOVE_NAMESPACE_SEARCH_IN_TEXT_OCCURRENCES);
    myMainPanel.add(myCbSearchTextOccurrences, gbConstraints);

    return myMainPanel;
  }

  /**
   * Reads the checkbox built in createCenterPanel, so this is only valid after init() has run.
   */
  public boolean isSearchInComments() {
    return myCbSearchInComments.isSelected();
  }

  public boolean isSearchInTextOccurrences() {
    return myCbSearchTextOccurrences.isSelected();
  }

  @Override
  @Nullable
  public JComponent getPreferredFocusedComponent() {
    return myDirectoryChoosePanel.getNamespaceField();
  }

  @Nullable
  @Override
  protected String getHelpId() {
    return HELP_ID;
  }

  @Nullable
  @Override
  protected String getDimensionServiceKey() {
    // Key under which the dialog's size and position are remembered between openings.
    return DIMENSION_SERVICE_KEY;
  }
}
