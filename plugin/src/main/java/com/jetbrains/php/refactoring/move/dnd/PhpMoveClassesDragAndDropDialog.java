/*
 * Shows a dialog after PHP files or directories are dropped onto a target directory, and runs a
 * move refactoring from the user's choices. The user picks a destination namespace and directory
 * and sets two search options. The constructor builds the namespace panel before init(), and
 * init() calls createCenterPanel to lay it out and create the checkboxes. doAction saves the
 * checkbox choices, checks the namespace, then calls createProcessorUnderProgress. That method
 * runs createProcessor in a read action under a cancellable modal progress and passes any path
 * validation error back to the caller. createProcessor gives each class found in the dropped items
 * a new file and namespace under the target, keeping each directory's inner structure, and also
 * collects non-PHP files to move.
 */
package com.jetbrains.php.refactoring.move.dnd;

import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.ui.RefactoringDialog;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.ui.NonFocusableCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.JBInsets;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.PhpFileCreationInfo;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.PhpRefactoringSettings;
import com.jetbrains.php.refactoring.move.PhpMoveClassSettings;
import com.jetbrains.php.refactoring.move.namespace.PhpMoveNamespaceDialog;
import com.jetbrains.php.refactoring.validation.PhpFilePathValidationException;
import com.jetbrains.php.roots.ui.PhpPsrDirectoryComboBox;
import com.jetbrains.php.roots.ui.PhpPsrNamespacePanel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.HierarchyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpMoveClassesDragAndDropDialog extends RefactoringDialog {

  /**
   * Holds the namespace field and the directory field; it is disposed together with the dialog
   * through the registration in the constructor.
   */
  private final PhpPsrNamespacePanel myDirectoryChoosePanel;
  /**
   * Both checkboxes are created in createCenterPanel, so they stay null until init() has run;
   * doAction and rememberSettings depend on that order.
   */
  private JCheckBox myCbSearchInComments;
  private JCheckBox myCbSearchTextOccurrences;

  /**
   * The dropped items exactly as the caller passed them, used both to pick the label text and to
   * build the processor.
   */
  private final Collection<PsiFileSystemItem> myElementsToMove;

  PhpMoveClassesDragAndDropDialog(@NotNull Project project,
                                  @NotNull Collection<PsiFileSystemItem> elementsToMove,
                                  @NotNull String suggestedNamespace,
                                  @NotNull VirtualFile target) {
    super(project, false);

    myElementsToMove = elementsToMove;
    setTitle(PhpBundle.message("refactoring.move.classes.dnd.name"));
    // Only directories count as namespaces and only PhpFile instances count as classes; items of
    // any other kind affect neither flag.
    boolean hasNamespace = ContainerUtil.find(myElementsToMove, PsiFileSystemItem::isDirectory) != null;
    boolean hasClasses = ContainerUtil.find(myElementsToMove, PhpFile.class::isInstance) != null;
    // Selects the label variant: 0 for PHP files only (or neither), 1 for directories only, 2 for
    // a mix, e.g. one directory plus one PhpFile gives 2.
    int choice = hasNamespace && hasClasses ? 2 : hasNamespace ? 1 : 0;
    String namespaceLabelText = PhpBundle.message("refactoring.move.classes.dnd.title", choice);
    myDirectoryChoosePanel = getNamespacePanel(project, elementsToMove, suggestedNamespace, target, namespaceLabelText, JBUI.insets(2));
    Disposer.register(getDisposable(), myDirectoryChoosePanel);
    // init() must come after the panel is assigned, because createCenterPanel adds
    // myDirectoryChoosePanel to the layout.
    init();
  }

  /**
   * Builds a namespace panel whose directory field offers only the drop target as a suggestion and
   * whose label is the given text; it is seeded from the first dropped item.
   */
  @NotNull
  public static PhpPsrNamespacePanel getNamespacePanel(@NotNull Project prj,
                                                       @NotNull Collection<PsiFileSystemItem> elementsToMove,
                                                       @NotNull String suggestedNamespace,
                                                       @NotNull VirtualFile target,
                                                       @Nls String namespaceLabelText,
                                                       @NotNull JBInsets insets) {
    return new PhpPsrNamespacePanel(prj, suggestedNamespace, ContainerUtil.getFirstItem(elementsToMove), insets) {
      @Override
      @NotNull
      protected JComponent createDirectoryPanel(@NotNull Project project, @NotNull PsiFileSystemItem fileOrDir) {
        // For a dropped file the field starts at its containing directory, for a dropped directory
        // at the directory itself; the assert rejects a file with no parent.
        PsiDirectory directory = fileOrDir instanceof PsiDirectory ? (PsiDirectory)fileOrDir : ((PsiFile)fileOrDir).getContainingDirectory();
        assert directory != null;
        myDirectoryField = new PhpPsrDirectoryComboBox(project) {
          @Override
          @NotNull
          public List<String> suggestDirectories(@NotNull String namespace, @NotNull VirtualFile directory) {
            // Ignores both the namespace and the directory argument, so every suggestion list
            // holds just the target's presentable URL.
            return Collections.singletonList(target.getPresentableUrl());
          }
        };
        myDirectoryField.init(directory.getVirtualFile(), suggestedNamespace);
        myDirectoryField.addHierarchyListener(e -> {
          // Refreshes the suggestions each time the field becomes visible, using whatever
          // namespace is entered at that moment.
          if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && myDirectoryField.isShowing()) {
            myDirectoryField.updateDirectories(getNamespaceName());
          }
        });

        JPanel subPanel = new JPanel(new BorderLayout());
        JLabel label = new JBLabel(PhpBundle.message("refactoring.common.ui.target.directory.label"));
        label.setLabelFor(myDirectoryField);
        subPanel.add(label, BorderLayout.NORTH);
        subPanel.add(myDirectoryField, BorderLayout.CENTER);
        // Small hint label placed under the directory field.
        JBLabel completionLabel = new JBLabel(PhpBundle.message("refactoring.common.ui.target.directory.edit"), UIUtil.ComponentStyle.MINI);
        subPanel.add(completionLabel, BorderLayout.SOUTH);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(subPanel, BorderLayout.CENTER);
        return panel;
      }

      @Override
      @NotNull
      public String getNamespaceLabelText() {
        return namespaceLabelText;
      }
    };
  }

  @Override
  protected void doAction() {
    // Runs before validation, so the checkbox choices are saved even when an error message keeps
    // the dialog open.
    rememberSettings();

    // Either text search option turns on the preview, so those looser matches are shown to the
    // user before the move is applied.
    if (myCbSearchInComments.isSelected() || myCbSearchTextOccurrences.isSelected()) {
      setPreviewResults(true);
    }

    String newNamespaceName = PhpLangUtil.toPresentableFQN(myDirectoryChoosePanel.getNamespaceName());

    // An empty name skips the validity check and is passed on unchanged, which leads to the global
    // namespace in calculateDestinationNamespace.
    if (StringUtil.isNotEmpty(newNamespaceName) &&
        !PhpNameUtil.isValidNamespaceFullName(newNamespaceName, PhpLanguageLevel.current(myProject))) {
      showErrorMessage(PhpBundle.message("refactoring.common.validation.namespace.name", newNamespaceName));
      return;
    }

    try {
      PhpMoveClassesDragAndDropProcessor processor = createProcessorUnderProgress(myProject,
                                                                                   myElementsToMove,
                                                                                   newNamespaceName,
                                                                                   myDirectoryChoosePanel.getSelectedDirectory(),
                                                                                   myCbSearchInComments.isSelected(),
                                                                                   myCbSearchTextOccurrences.isSelected());
      // A null processor means the user cancelled the progress, so nothing is run and no message
      // is shown.
      if (processor != null) {
        invokeRefactoring(processor);
      }
    }
    catch (PhpFilePathValidationException e) {
      showErrorMessage(e.getMessage());
    }
  }

  @Nullable
  public static PhpMoveClassesDragAndDropProcessor createProcessorUnderProgress(Project project,
                                                                                Collection<PsiFileSystemItem> elementsToMove,
                                                                                String newNamespaceName,
                                                                                String targetDir,
                                                                                boolean searchInComments, boolean searchInTextOccurrences)
    throws PhpFilePathValidationException {
    // The Runnable passed to the progress manager cannot throw the checked exception, so both the
    // result and any error are carried out through Refs.
    Ref<PhpMoveClassesDragAndDropProcessor> processorRef = Ref.create();
    Ref<PhpFilePathValidationException> errorRef = Ref.create();
    boolean completed = ProgressManager.getInstance().runProcessWithProgressSynchronously(() -> {
      try {
        processorRef.set(ReadAction.computeBlocking(() -> createProcessor(project, elementsToMove, newNamespaceName, targetDir,
                                                                          searchInComments, searchInTextOccurrences)));
      }
      catch (PhpFilePathValidationException e) {
        errorRef.set(e);
      }
    }, PhpBundle.message("refactoring.move.classes.dnd.progress.title"), true, project);

    // Cancellation is checked first, so a cancelled run returns null even if an error was recorded
    // before it stopped.
    if (!completed) return null;
    if (!errorRef.isNull()) throw errorRef.get();
    return processorRef.get();
  }

  /**
   * Reads PSI, so it needs read access; the dialog calls it through createProcessorUnderProgress,
   * which wraps it in a read action.
   */
  public static PhpMoveClassesDragAndDropProcessor createProcessor(Project project,
                                                                   Collection<PsiFileSystemItem> elementsToMove,
                                                                   String newNamespaceName,
                                                                   String targetDir,
                                                                   boolean searchInComments,
                                                                   boolean searchInTextOccurrences)
    throws PhpFilePathValidationException {
    Map<String, PhpMoveClassSettings> classFqnToSettings = new HashMap<>();
    Map<PsiFile, PhpFileCreationInfo> nonPhpFilesToMove = new HashMap<>();
    List<PhpClass> classesToMove = new ArrayList<>();
    List<PsiDirectory> sourceDirs = new ArrayList<>();
    for (PsiFileSystemItem elementToMove : elementsToMove) {
      // Filled by extractClasses for the current item only, so the relative paths below are worked
      // out from that item's own location.
      List<PsiFile> nonPhpFilesToMoveFromCurrentSelection = new ArrayList<>();
      for (PhpClass clazz : PhpMoveClassesDragAndDropHandlerDelegate.extractClasses(elementToMove, nonPhpFilesToMoveFromCurrentSelection)) {
        // A dropped file keeps an empty relative path, so its class file goes straight into
        // targetDir and takes the new namespace unchanged.
        String relativePath = "";
        if (elementToMove instanceof PsiDirectory) {
          // For a dropped directory the relative path starts with "/"; if it were "/Sub", the
          // class file would go to targetDir + "/Sub" and its namespace would end in "\Sub".
          relativePath = "/" + PhpMoveClassesDragAndDropHandlerDelegate.getRelativePath(elementToMove, clazz);
        }
        // The new file is named after the class, e.g. class Baz becomes Baz plus the default PHP
        // extension, whatever the old file was called.
        String fileName = clazz.getName() + "." + PhpFileType.INSTANCE.getDefaultExtension();
        PhpFileCreationInfo newFileConfiguration = createNewFileConfig(project, fileName, targetDir, relativePath);

        String destinationNamespace = calculateDestinationNamespace(newNamespaceName, relativePath);
        classFqnToSettings.put(clazz.getFQN(),
                               new PhpMoveClassSettings(clazz, destinationNamespace, newFileConfiguration, false, true));
        classesToMove.add(clazz);
      }
      // Only dropped directories are passed to the processor as source directories; dropped files
      // are not.
      if (elementToMove instanceof PsiDirectory) {
        sourceDirs.add((PsiDirectory)elementToMove);
      }
      for (PsiFile file : nonPhpFilesToMoveFromCurrentSelection) {
        // The path is measured from the dropped item's parent, so for a dropped directory it
        // includes that directory's own name before the file's subfolders.
        String relativePath =
          "/" + PhpMoveNamespaceDialog.getRelativePath(elementToMove.getVirtualFile().getParent(), file.getVirtualFile().getParent().getPath());
        nonPhpFilesToMove.put(file, createNewFileConfig(project, file.getName(), targetDir, relativePath));
      }
    }
    // Usages are searched within the project scope.
    return new PhpMoveClassesDragAndDropProcessor(project,
                                                  sourceDirs,
                                                  classesToMove,
                                                  classFqnToSettings,
                                                  nonPhpFilesToMove,
                                                  GlobalSearchScope.projectScope(project),
                                                  searchInComments,
                                                  searchInTextOccurrences);
  }

  @NotNull
  private static String calculateDestinationNamespace(String newNamespaceName, String relativePath) {
    // Turns the "/" path into namespace segments, e.g. "App\Models" with "/Sub/Deep" gives
    // "App\Models\Sub\Deep".
    String destinationNamespace = relativePath.isEmpty() ? newNamespaceName : newNamespaceName + relativePath.replace("/", "\\");
    // When the chosen namespace is the global one, the joined result is converted to its
    // presentable form.
    if (PhpLangUtil.isGlobalNamespaceName(newNamespaceName)) {
      destinationNamespace = PhpLangUtil.toPresentableFQN(destinationNamespace);
    }
    return destinationNamespace;
  }

  private void rememberSettings() {
    // These saved flags are read back by createCenterPanel the next time the dialog opens.
    PhpRefactoringSettings.getInstance().MOVE_CLASS_SEARCH_IN_COMMENTS_AND_STRINGS = myCbSearchInComments.isSelected();
    PhpRefactoringSettings.getInstance().MOVE_CLASS_SEARCH_IN_TEXT_OCCURRENCES = myCbSearchTextOccurrences.isSelected();
  }

  private static PhpFileCreationInfo createNewFileConfig(Project project, String fileName, String targetDir, String relativeDir) throws PhpFilePathValidationException {
    // Plain concatenation: relativeDir is either empty or starts with "/", so no separator is
    // added here.
    String directory = targetDir + relativeDir;
    // A path rejected here throws PhpFilePathValidationException, which passes through
    // createProcessor up to doAction.
    return PhpFileCreationInfo.generateConfiguration(project, directory, fileName);
  }

  private void showErrorMessage(@NlsContexts.DialogMessage String message) {
    CommonRefactoringUtil.showErrorMessage(getTitle(), message, getHelpId(), myProject);
  }

  @Override
  protected JComponent createCenterPanel() {
    // Row one holds the namespace panel across two columns; row two holds the two checkboxes side
    // by side.
    JPanel panel = new JPanel(new GridBagLayout());
    GridBagConstraints gbConstraints = new GridBagConstraints();

    gbConstraints.insets = JBUI.insetsBottom(8);
    gbConstraints.gridwidth = 2;
    gbConstraints.gridx = 0;
    gbConstraints.weightx = 1;
    gbConstraints.weighty = 1;
    gbConstraints.fill = GridBagConstraints.BOTH;
    panel.add(myDirectoryChoosePanel, gbConstraints);


    gbConstraints.insets = JBUI.insetsBottom(4);
    gbConstraints.gridwidth = 1;
    gbConstraints.gridx = 0;
    gbConstraints.weightx = 1;
    // A zero vertical weight leaves all spare height to the namespace panel above.
    gbConstraints.weighty = 0;
    gbConstraints.fill = GridBagConstraints.HORIZONTAL;
    myCbSearchInComments = new NonFocusableCheckBox();
    myCbSearchInComments.setText(RefactoringBundle.getSearchInCommentsAndStringsText());
    myCbSearchInComments.setSelected(PhpRefactoringSettings.getInstance().MOVE_CLASS_SEARCH_IN_COMMENTS_AND_STRINGS);
    panel.add(myCbSearchInComments, gbConstraints);

    gbConstraints.insets = JBUI.insetsBottom(4);
    // REMAINDER ends the row after the second checkbox.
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

  @Override
  public JComponent getPreferredFocusedComponent() {
    // Focus goes to whichever component the namespace panel chooses.
    return myDirectoryChoosePanel.getPreferredFocusedComponent();
  }

  @Override
  protected @Nullable String getHelpId() {
    return "refactoring.moveclass.dnd";
  }
}
