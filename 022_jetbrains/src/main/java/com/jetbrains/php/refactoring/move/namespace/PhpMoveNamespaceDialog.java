/*
 * Asks for a new namespace name and target directory, then moves every declaration of the selected
 * namespace through PhpMoveNamespaceProcessor. doAction saves the checkbox states, closes without
 * moving when the name is unchanged, checks the name, and looks up all declarations of the old FQN
 * in the index. It then builds a map from old file path to file creation info: the edited file
 * gets an entry only when its directory changes, while other declarations and child namespaces are
 * gathered under a progress bar and confirmed in a second dialog. init in the constructor builds
 * the checkboxes, which the getters read later.
 */
package com.jetbrains.php.refactoring.move.namespace;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProcessCanceledException;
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
  private static final Logger LOG = Logger.getInstance(PhpMoveNamespaceDialog.class.getName());
  private static final String HELP_ID = "refactoring.move.namespace";
  private static final String DIMENSION_SERVICE_KEY = "#com.jetbrains.php.refactoring.move.namespace.PhpMoveNamespaceDialog#";

  private JPanel myMainPanel;

  /**
   * Holds the namespace name field and directory chooser; it is disposed together with the dialog.
   */
  private PhpPsrNamespacePanel myDirectoryChoosePanel;

  private JCheckBox myCbSearchInComments;
  private JCheckBox myCbSearchTextOccurrences;

  /**
   * The declaration being moved; it is also the origin for the child namespace search and for
   * computing child names.
   */
  private PhpNamespace myNamespace;

  protected PhpMoveNamespaceDialog(@NotNull final Project project, @NotNull final PhpNamespace namespace, final boolean canBeParent) {
    super(project, canBeParent);
    myNamespace = namespace;
    // The panel starts with the current namespace name and a label override, so the field reads as
    // the new namespace.
    myDirectoryChoosePanel = new PhpPsrNamespacePanel(myProject, getNamespaceFullName(), myNamespace.getContainingFile()) {
      @Override
      @NotNull
      public String getNamespaceLabelText() {
        return PhpBundle.message("refactoring.move.namespace.new.namespace");
      }
    };
    Disposer.register(getDisposable(), myDirectoryChoosePanel);
    setTitle(PhpBundle.message("refactoring.move.namespace.title", myNamespace.getName()));
    // Must follow creation of the chooser panel, because init builds the content through
    // createCenterPanel, which adds that panel.
    init();
  }

  private String getNamespaceFullName() {
    final String fqn = myNamespace.getFQN();
    // A namespace without an FQN gives an empty initial name rather than null.
    return fqn == null ? "" : PhpLangUtil.toName(fqn);
  }

  protected void doAction() {
    rememberSettings();
    final String newNamespaceName = myDirectoryChoosePanel.getNamespaceName();
    final String oldNamespaceFqn = myNamespace.getFQN();
    assert oldNamespaceFqn != null : "Can not move namespace with empty name";

    // The entered name is compared with the presentable old FQN, so an unchanged name just closes
    // the dialog and nothing is moved.
    if (PhpLangUtil.equalsNamespaceNames(newNamespaceName, PhpLangUtil.toPresentableFQN(oldNamespaceFqn))) {
      doCancelAction();
      return;
    }

    // Text and comment matches go to a preview so they can be reviewed before they are changed.
    if (isSearchInComments() || isSearchInTextOccurrences()) {
      setPreviewResults(true);
    }

    // The name is checked again on submit; an invalid name shows an error and leaves the dialog
    // open.
    final ValidationInfo error = findValidationError();
    if (error != null) {
      showErrorMessage(error.message);
      return;
    }

    try {
      // Every declaration with the old FQN, which may be spread over several files, is moved
      // together.
      final Collection<PhpNamespace> declarations = PhpIndex.getInstance(myProject).getNamespacesByName(oldNamespaceFqn);

      final VirtualFile oldFile = myNamespace.getContainingFile().getVirtualFile();
      final String newDirectory = myDirectoryChoosePanel.getSelectedDirectory();
      final Map<String, PhpFileCreationInfo> fileCreationInfoMap =
        createMoveFilePathMappings(oldFile, newDirectory, newNamespaceName, declarations);

      // Null means the related namespaces dialog was cancelled, so no refactoring is started.
      if (fileCreationInfoMap == null) {
        return;
      }

      final PhpMoveNamespaceProcessor processor = new PhpMoveNamespaceProcessor(
        myProject, declarations, newNamespaceName, fileCreationInfoMap, isSearchInComments(), isSearchInTextOccurrences());
      invokeRefactoring(processor);
    }
    catch (PhpFilePathValidationException e) {
      showErrorMessage(e.getMessage());
    }
  }

  /**
   * Keys are old file paths. With the file at /src/A/Foo.php and new directory /src/B, the entry
   * is /src/A/Foo.php mapped to a configuration for Foo.php in /src/B. When both directories are
   * equal, the file gets no entry here. Entries from the related-namespace step are added
   * afterwards, so they replace any entry with the same key.
   */
  @Nullable
  protected Map<String, PhpFileCreationInfo> createMoveFilePathMappings(@NotNull final VirtualFile oldFile,
                                                                                        @NotNull final String newDirectory,
                                                                                        @NotNull final String newNamespaceName,
                                                                                        @NotNull final Collection<PhpNamespace> namespaces)
      throws PhpFilePathValidationException {
    final String oldDirectory = PathUtil.getParentPath(oldFile.getPath());
    final Map<String, PhpFileCreationInfo> fileCreationInfoMap = new THashMap<String, PhpFileCreationInfo>();

    if (!FileUtil.namesEqual(oldDirectory, newDirectory)) {
      final PhpFileCreationInfo fileConfiguration =
        PhpFileCreationInfo.generateConfiguration(myProject, newDirectory, oldFile.getName());
      fileCreationInfoMap.put(oldFile.getPath(), fileConfiguration);
    }

    final Map<String, PhpFileCreationInfo> moveData = collectMoveRelatedNamespaceData(newNamespaceName, newDirectory, namespaces);
    if (moveData == null) {
      // Propagates the user's cancel of the related namespaces dialog.
      return null;
    }

    fileCreationInfoMap.putAll(moveData);

    return fileCreationInfoMap;
  }

  /**
   * Stores the checkbox states so the next dialog opens with them; createCenterPanel reads these
   * settings.
   */
  private void rememberSettings() {
    PhpRefactoringSettings.getInstance().MOVE_NAMESPACE_SEARCH_IN_COMMENTS_AND_STRINGS = isSearchInComments();
    PhpRefactoringSettings.getInstance().MOVE_NAMESPACE_SEARCH_IN_TEXT_OCCURRENCES = isSearchInTextOccurrences();
  }

  @Nullable
  protected Map<String, PhpFileCreationInfo> collectMoveRelatedNamespaceData(@NotNull final String newNamespaceName,
                                                                                             @NotNull final String newMainDirectory,
                                                                                             @NotNull final Collection<PhpNamespace> declarations) {
    // The search task running under the progress manager fills this list.
    final List<PhpNamespace> childNamespaces = new ArrayList<PhpNamespace>();

    Runnable searchTask = new Runnable() {
      public void run() {
        // The index and PSI lookups for child namespaces run inside a read action.
        ApplicationManager.getApplication().runReadAction(new Runnable() {
          public void run() {
            childNamespaces.addAll(PhpMoveNamespaceUsageSearcher.getInstance(myProject).findChildNamespaceDeclarations(myNamespace));
          }
        });
      }
    };

    final String title = PhpBundle.message("refactoring.move.related.namespace.collect.title");
    // The modal search can be cancelled, and it then returns false. That becomes a
    // ProcessCanceledException, which doAction does not catch.
    final boolean complete = ProgressManager.getInstance().runProcessWithProgressSynchronously(searchTask, title, true, null, myMainPanel);
    if (!complete) {
      throw new ProcessCanceledException();
    }

    // The suggestions are shown for confirmation, and the confirmed mapping is returned. A
    // cancelled dialog gives null, and no suggestions give an empty map.
    final List<PhpMoveNamespaceData> moveData = suggestRelatedDirectories(myNamespace, newNamespaceName, newMainDirectory, declarations, childNamespaces);
    if (!moveData.isEmpty()) {
      final PhpMoveRelatedNamespacesDialog dialog = new PhpMoveRelatedNamespacesDialog(myProject, moveData);
      return dialog.showAndGet() ? dialog.getFileMoveData() : null;
    }

    return ContainerUtil.newHashMap();
  }

  /**
   * Builds the target name and directory for each other declaration of the namespace and for each
   * child namespace. The moved declaration itself is excluded.
   */
  @NotNull
  protected static List<PhpMoveNamespaceData> suggestRelatedDirectories(@NotNull final PhpNamespace namespace,
                                                                                          @NotNull final String newNamespaceName,
                                                                                          @NotNull final String newMainDirectory,
                                                                                          @NotNull final Collection<PhpNamespace> declarations,
                                                                                          @NotNull final Collection<PhpNamespace> childNamespaces) {
    // A lone declaration with no children needs no extra prompt.
    if (declarations.size() == 1 && childNamespaces.isEmpty()) {
      return ContainerUtil.emptyList();
    }

    final List<PhpMoveNamespaceData> moveData = new ArrayList<PhpMoveNamespaceData>();
    final PsiDirectory directory = namespace.getContainingFile().getContainingDirectory();
    assert directory != null : "Can not find namespace directory";

    final VirtualFile oldMainDirectory = directory.getVirtualFile();

    // Another declaration in the same directory as the moved one goes to the new main directory. A
    // declaration elsewhere keeps its current directory and only gets the new name.
    for (PhpNamespace declaration : declarations) {
      if (namespace == declaration) { // Use identity by reference to identify the same namespace
        continue;
      }

      final PsiDirectory namespaceDir = declaration.getContainingFile().getContainingDirectory();
      // Declarations whose file has no directory get no entry.
      if (namespaceDir != null) {
        final VirtualFile namespaceDirFile = namespaceDir.getVirtualFile();
        final String oldDirectory = FileUtil.namesEqual(oldMainDirectory.getPath(), namespaceDirFile.getPath())
                                      ? newMainDirectory
                                      : namespaceDirFile.getPath();
        moveData.add(new PhpMoveNamespaceData(declaration, newNamespaceName, oldDirectory));
      }
    }

    final String originFqn = namespace.getFQN();
    assert originFqn != null : "Can not evaluate new names for child namespaces since target namespace name is empty";

    // A child is renamed by swapping the origin prefix. With origin \A\B, child \A\B\C and new
    // name X\Y, trimStart leaves \C, giving X\Y\C, which toFQN makes fully qualified.
    for (PhpNamespace declaration : childNamespaces) {
      final String fqn = declaration.getFQN();
      final String error = validateChildFqn(originFqn, fqn);
      // A child whose FQN cannot be derived is logged and skipped, so it does not stop the rest of
      // the move.
      if (StringUtil.isNotEmpty(error)) {
        LOG.warn(error);
        continue;
      }

      assert fqn != null;
      final String newFqn = PhpLangUtil.toFQN(newNamespaceName + StringUtil.trimStart(fqn, originFqn));
      if (declaration.isValid()) {
        final PsiDirectory containingDirectory = declaration.getContainingFile().getContainingDirectory();
        final VirtualFile dir = containingDirectory.getVirtualFile();
        // A child under the old main directory keeps its relative place. For example, /src/A/C
        // becomes the new directory plus /C, and the same directory gives just the new directory.
        // A child outside stays where it is.
        final String relativePath = getRelativePath(oldMainDirectory, dir.getPath());
        if (relativePath != null) {
          final String oldDirectory = newMainDirectory + (StringUtil.isEmpty(relativePath) ? "" : '/' + relativePath);
          moveData.add(new PhpMoveNamespaceData(declaration, newFqn, oldDirectory));
        }
        else {
          moveData.add(new PhpMoveNamespaceData(declaration, newFqn, dir.getPath()));
        }
      }
    }

    return moveData;
  }

  @Nullable
  private static String validateChildFqn(@NotNull final String originFqn, @Nullable final String childFqn) {
    if (StringUtil.isEmpty(childFqn)) {
      return "Can not evaluate updated child namespace name: fqn is empty";
    }

    if (originFqn.length() > childFqn.length() || !childFqn.startsWith(originFqn)) {
      return "Can not evaluate updated child namespace name: '" + originFqn + "' -> '" + childFqn + "'";
    }

    return null;
  }

  @Nullable
  private static String getRelativePath(@NotNull final VirtualFile baseDir, @NotNull final String filePath) {
    final String relativeDirPath = FileUtil.getRelativePath(baseDir.getPath(), filePath, '/');
    if (relativeDirPath == null || StringUtil.startsWith(relativeDirPath, "..")) {
      return null;
    }
    return StringUtil.equals(relativeDirPath, ".") ? "" : relativeDirPath;
  }

  /**
   * An empty name passes. A non-empty name must be a valid full namespace name, and any error is
   * attached to the namespace field.
   */
  private ValidationInfo findValidationError() {
    final String namespaceName = myDirectoryChoosePanel.getNamespaceName();
    if (StringUtil.isNotEmpty(namespaceName) && !PhpNameUtil.isValidNamespaceFullName(namespaceName)) {
      String message = PhpBundle.message("refactoring.common.validation.namespace.name", namespaceName);
      return new ValidationInfo(message, myDirectoryChoosePanel.getNamespaceField());
    }
    return null;
  }

  @Override
  @Nullable
  protected ValidationInfo doValidate() {
    // The namespace name check runs before the base dialog validation.
    final ValidationInfo error = findValidationError();
    if (error != null) {
      return error;
    }
    return super.doValidate();
  }

  protected boolean postponeValidation() {
    // Returning false starts validation as soon as the dialog shows instead of postponing it.
    return false;
  }

  private void showErrorMessage(final @NotNull String message) {
    CommonRefactoringUtil.showErrorMessage(getTitle(), message, getHelpId(), myProject);
  }

  @Override
  @Nullable
  protected JComponent createCenterPanel() {

    myMainPanel = new JPanel(new GridBagLayout());

    GridBagConstraints gbConstraints = new GridBagConstraints();

    gbConstraints.insets = new Insets(0, 0, 8, 0);
    // The chooser panel spans both columns and grows in both directions.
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
    // Zero vertical weight leaves extra height to the chooser panel, so the checkbox row keeps its
    // size.
    gbConstraints.weighty = 0;
    gbConstraints.fill = GridBagConstraints.HORIZONTAL;

    myCbSearchInComments = new NonFocusableCheckBox();
    myCbSearchInComments.setText(RefactoringBundle.getSearchInCommentsAndStringsText());
    // The checkboxes open with the values saved by rememberSettings.
    myCbSearchInComments.setSelected(PhpRefactoringSettings.getInstance().MOVE_NAMESPACE_SEARCH_IN_COMMENTS_AND_STRINGS);
    myMainPanel.add(myCbSearchInComments, gbConstraints);


    gbConstraints.insets = new Insets(0, 0, 4, 0);
    // The second checkbox takes column 1 to the end of the row, beside the first.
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

  public boolean isSearchInComments() {
    // This is only valid after createCenterPanel has created the checkbox.
    return myCbSearchInComments.isSelected();
  }

  public boolean isSearchInTextOccurrences() {
    return myCbSearchTextOccurrences.isSelected();
  }

  @Nullable
  public JComponent getPreferredFocusedComponent() {
    // Focus starts in the new namespace name field.
    return myDirectoryChoosePanel.getNamespaceField();
  }

  @Override
  @Nullable
  protected String getHelpId() {
    return HELP_ID;
  }

  @Nullable
  protected String getDimensionServiceKey() {
    // Under this key the platform stores the dialog's size and location between openings.
    return DIMENSION_SERVICE_KEY;
  }
}
