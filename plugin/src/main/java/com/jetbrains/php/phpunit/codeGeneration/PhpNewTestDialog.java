/*
 * Dialog that creates a PHP test class from a chosen test-framework template, optionally aimed at
 * an existing class to test. Typing a class reference in the target field looks the class up in
 * PhpIndex, refills the test name and namespace suggestions, lists the files of every class with
 * that FQN, and reloads a table of its public methods; changing the template or the file selection
 * refreshes the same state. The constructor order matters: setupUI creates the fields, the base
 * init receives them, listeners are wired, and init() runs last because the title reads
 * mySelectedElementName. On OK the chosen template name is stored per project and preselected next
 * time, and getProperties hands the tested class name and namespace to the template.
 */
package com.jetbrains.php.phpunit.codeGeneration;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.actionSystem.CustomShortcutSet;
import com.intellij.openapi.actionSystem.KeyboardShortcut;
import com.intellij.openapi.actionSystem.Shortcut;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.fileTypes.FileTypes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.ListCellRendererWrapper;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.PlatformIcons;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.actions.PhpBaseNewClassDialog;
import com.jetbrains.php.actions.PhpNewFileDialog;
import com.jetbrains.php.completion.PhpCompletionUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.refactoring.PhpMemberInfo;
import com.jetbrains.php.refactoring.ui.PhpMemberSelectionPanel;
import com.jetbrains.php.roots.PhpNamespaceCompositeProvider;
import com.jetbrains.php.roots.PhpNamespaceProvider;
import com.jetbrains.php.roots.ui.PhpNamespaceComboBox;
import com.jetbrains.php.roots.ui.PhpPsrDirectoryComboBox;
import com.jetbrains.php.testFramework.PhpTestCreateInfo;
import com.jetbrains.php.testFramework.PhpTestFrameworkType;
import com.jetbrains.php.ui.PhpUiUtil;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpNewTestDialog extends PhpBaseNewClassDialog {
  /**
   * Key under which the last confirmed template name is kept in the project's PropertiesComponent;
   * prefixing it with the class name keeps it distinct from other stored values.
   */
  private static final String DEFAULT_LIBRARY_NAME_PROPERTY = PhpNewTestDialog.class.getName() + ".defaultLibrary";

  private JPanel myMainPanel;
  private EditorTextField myNameTextField;
  private PhpNamespaceComboBox myNamespaceCombobox;
  private EditorTextField myFileNameTextField;
  private EditorTextField myTestTargetTextField;
  private JBLabel myNamespaceCompletionHintLabel;
  private JBLabel myTestTargetCompletionHintLabel;
  private PhpPsrDirectoryComboBox myDirectoryCombobox;
  private JBLabel myEditDirectoryHintLabel;
  private JPanel myLibrariesComboWrapper;
  private JBLabel myLibrariesLabel;
  private JBLabel myLibrariesUpDownHint;
  private JPanel myMethodsTableWrapper;
  private ComboBox<String> myTestTargetFileCombo;
  private JPanel myTestTargetPanel;
  private JBCheckBox myShowInheritedMembersCheckBox;
  private JBLabel myMethodsPanelLabel;
  /**
   * Table of the target class's public methods; it is created in the constructor after setupUI and
   * placed into myMethodsTableWrapper, whose CardLayout lets it fill the area.
   */
  private final PhpMemberSelectionPanel myMethodsPanel;

  /**
   * Holds every PhpTestCreateInfo of every registered framework type; its selection drives the
   * template name, the default test name and the test namespaces.
   */
  private final ComboBox<PhpTestCreateInfo> myLibrariesCombo;
  /**
   * Stays false until the first change of the target text has been processed, so the current
   * file's path is preselected in the file combo only on that first pass.
   */
  private boolean myTestTargetTextChanged;
  /**
   * Shown in the title and used to pick the focused field; for a selected method it is the name of
   * the containing class.
   */
  private final @Nullable String mySelectedElementName;
  /**
   * Set by the template combo listener: true when the selected template's name differs from the
   * one chosen when the dialog opened.
   */
  private boolean myLibraryChanged;
  /**
   * Ensures the method the dialog was opened on is checked only once, the first time it appears in
   * the table, so later reloads keep the user's own choice.
   */
  private boolean myTestMethodSelectedOnInit;

  public PhpNewTestDialog(@NotNull Project project,
                          @Nullable PsiDirectory targetDirectory,
                          final @Nullable PsiFile file,
                          @Nullable PhpTestCreateInfo defaultTestCreateInfo,
                          @Nullable PhpNamedElement selectedElement) {
    super(project, targetDirectory);

    // Must run first: it creates and assigns the form fields that the base init and every listener
    // below read.
    setupUI();

    myMethodsPanel = new PhpMemberSelectionPanel(null, Collections.emptyList(), null);
    myLibrariesCombo = new ComboBox<>(new DefaultComboBoxModel<>());
    init(myMainPanel, myNameTextField, myNamespaceCombobox, myNamespaceCompletionHintLabel, myFileNameTextField, myDirectoryCombobox,
         myEditDirectoryHintLabel);
    // Fills the template combo before anything calls getSelectedTestCreateInfo, whose assertion
    // needs a selected item.
    initTestLibraryCombo(project, defaultTestCreateInfo);

    myTestTargetTextField.addDocumentListener(new DocumentListener() {
      @Override
      public void documentChanged(@NotNull DocumentEvent event) {
        // The lookup runs through addUpdateRequest instead of inside the document event.
        addUpdateRequest(() -> {
          String testTarget = myTestTargetTextField.getText();
          // Empty text or text ending in a backslash is an unfinished reference (e.g.
          // "App\Models\"), so nothing is looked up and the file combo and table keep their state.
          if (StringUtil.isEmpty(testTarget) || StringUtil.endsWith(testTarget, "\\")) {
            return;
          }
          PhpIndex phpIndex = PhpIndex.getInstance(getProject());
          Collection<PhpClass> classesByFQN = phpIndex.getClassesByFQN(PhpLangUtil.toFQN(testTarget));
          // The test name and namespaces are rewritten only when the text names an existing class,
          // so a half-typed name does not overwrite them.
          if (!classesByFQN.isEmpty()) {
            updateTestNameAndNamespaces(project, testTarget);
          }
          // The file combo is rebuilt from scratch with the file path of each class carrying this
          // FQN; it stays empty when none exists.
          myTestTargetFileCombo.removeAllItems();
          for (PhpClass clazz : classesByFQN) {
            myTestTargetFileCombo.addItem(getFilePath(clazz));
          }
          // On the first pass only, when the dialog was opened from a file, that file's path is
          // preselected so a duplicated FQN resolves to the class in the current file.
          if (!myTestTargetTextChanged && file != null) {
            myTestTargetFileCombo.setSelectedItem(file.getVirtualFile().getPath());
          }
          // Choosing a file only makes sense when two or more classes share the FQN.
          myTestTargetFileCombo.setEnabled(classesByFQN.size() > 1);
          // Reloaded after the file combo is filled, because getSelectedTargetClass reads the
          // combo's selection to pick among duplicates.
          reloadMemberSelectionPanel(project, selectedElement);
          myTestTargetTextChanged = true;
        });
      }
    });
    PhpCompletionUtil.installClassCompletion(myTestTargetTextField, null, getDisposable(), null);
    // The hint shows the keystroke currently bound to the CodeCompletion action.
    myTestTargetCompletionHintLabel.setText(PhpBundle.message("0.completion.shortcut", "class reference",
                                                              PhpUiUtil.getShortcutTextByActionName("CodeCompletion")));

    // Initial fill: when a target class is known, setting its name in the target field triggers
    // the document listener above, which sets the test name, namespaces, files and table;
    // otherwise only a default test name built from an empty class name is set, with the caret at
    // its start.
    addUpdateRequest(() -> {
      PhpClass targetClass = getTargetClass(file, selectedElement);
      if (targetClass != null) {
        String fqn = targetClass.getFQN();
        myTestTargetTextField.setText(PhpLangUtil.toName(fqn));
        return;
      }
      myNameTextField.setText(getSelectedTestCreateInfo().getDefaultTestName(""));
      Editor editor = myNameTextField.getEditor();
      if (editor != null) {
        editor.getCaretModel().moveToOffset(0);
      }
    });

    // With a preselected element the target is fixed, so the class-to-test section is hidden; the
    // update request above still fills it from that element.
    myTestTargetPanel.setVisible(selectedElement == null);

    // A different file may mean a different class with the same FQN, so the method table is
    // rebuilt.
    myTestTargetFileCombo.addItemListener(e -> reloadMemberSelectionPanel(project, selectedElement));
    myMethodsTableWrapper.add(myMethodsPanel);
    myMethodsPanelLabel.setLabelFor(myMethodsPanel);
    // Toggling inherited methods rebuilds the table; reloadMemberSelectionPanel keeps the checks
    // of members still present.
    myShowInheritedMembersCheckBox.addActionListener(e -> {
      reloadMemberSelectionPanel(project, selectedElement);
    });

    // Assigned before init(), which builds the title from it.
    mySelectedElementName = getElementName(selectedElement);
    init();
  }

  /**
   * True when the user switched away from the template selected when the dialog opened.
   */
  public boolean isLibraryChanged() {
    return myLibraryChanged;
  }

  /** The paths of the project's source and test source roots. */
  public static @NotNull Set<String> getExistedSourceRootPaths(@NotNull Project project) {
    Set<String> paths = new java.util.HashSet<>();
    for (VirtualFile root : ProjectRootManager.getInstance(project).getContentSourceRoots()) {
      paths.add(root.getPath());
    }
    return paths;
  }

  /**
   * For a method the containing class's name is returned, or null when the method has no class;
   * any other element gives its own name.
   */
  private static @Nullable String getElementName(@Nullable PhpNamedElement selectedElement) {
    if (selectedElement == null) {
      return null;
    }
    if (selectedElement instanceof Method) {
      PhpClass clazz = ((Method)selectedElement).getContainingClass();
      return clazz != null ? clazz.getName() : null;
    }
    return selectedElement.getName();
  }

  /**
   * A selected class wins, then a selected method's class; only without either is the class looked
   * up from the file via PhpTestCreator.findClass.
   */
  private static @Nullable PhpClass getTargetClass(@Nullable PsiFile file, @Nullable PsiElement selectedElement) {
    if (selectedElement instanceof PhpClass) {
      return (PhpClass)selectedElement;
    }
    else if (selectedElement instanceof Method) {
      return ((Method)selectedElement).getContainingClass();
    }
    return PhpTestCreator.findClass(file);
  }

  /**
   * Reads the checked members from the current table before replacing it, then marks each new
   * entry checked when its member was checked before, so switching the inherited option or the
   * file keeps choices that still apply.
   */
  private void reloadMemberSelectionPanel(@NotNull Project project, @Nullable PhpNamedElement selectedElement) {
    Set<PhpClassMember> selectedClassMembers = getSelectedClassMembers();
    List<PhpMemberInfo> classMembers = getClassMembersInfo(project, isInheritedMembersOptionSelected());
    classMembers.forEach(m -> m.setChecked(selectedClassMembers.contains(m.getMember())));
    checkMethodSelectedOnInit(selectedElement, classMembers);
    myMethodsPanel.getTable().setMemberInfos(classMembers);
  }

  /**
   * The selected method is checked only when it is present in this list; if it is absent the flag
   * stays false and the next reload tries again.
   */
  private void checkMethodSelectedOnInit(@Nullable PhpNamedElement selectedElement, @NotNull List<PhpMemberInfo> classMembersInfos) {
    if (!myTestMethodSelectedOnInit && (selectedElement instanceof Method)) {
      // Matched by identity, since the table entries wrap the very PSI elements returned by the
      // class.
      PhpMemberInfo memberInfoForInit = ContainerUtil.find(classMembersInfos, info -> info.getMember() == selectedElement);
      if (memberInfoForInit != null) {
        memberInfoForInit.setChecked(true);
        myTestMethodSelectedOnInit = true;
      }
    }
  }

  public boolean isInheritedMembersOptionSelected() {
    return myShowInheritedMembersCheckBox.isSelected();
  }


  private @Nullable String getDefaultLibraryName() {
    return PropertiesComponent.getInstance(myProject).getValue(DEFAULT_LIBRARY_NAME_PROPERTY);
  }

  /**
   * The preselected template is the explicit default's name or, without one, the name stored on
   * the last OK; if several templates share that name the last one added wins. When nothing
   * matches, the first added item stays selected, as DefaultComboBoxModel selects the first
   * element it receives.
   */
  private void initTestLibraryCombo(@NotNull Project project, @Nullable PhpTestCreateInfo defaultTestCreateInfo) {
    String selectedTechnologyName =
      defaultTestCreateInfo != null ? defaultTestCreateInfo.getName() : getDefaultLibraryName();
    for (PhpTestFrameworkType frameworkType : PhpTestFrameworkType.getTestFrameworkTypes()) {
      for (PhpTestCreateInfo testCreateInfo : frameworkType.getDescriptor().getTestCreateInfos()) {
        myLibrariesCombo.addItem(testCreateInfo);
        if (StringUtil.equals(testCreateInfo.getName(), selectedTechnologyName)) {
          myLibrariesCombo.setSelectedItem(testCreateInfo);
        }
      }
    }
    // Items are shown by their name and icon instead of their toString.
    myLibrariesCombo.setRenderer(new ListCellRendererWrapper<PhpTestCreateInfo>() {
      @Override
      public void customize(JList list, PhpTestCreateInfo value, int index, boolean selected, boolean hasFocus) {
        if (value != null) {
          setText(value.getName());
          setIcon(value.getIcon());
        }
      }
    });
    // Added after the items so filling the combo does not fire it. Each event rebuilds namespaces
    // and the test name for the newly selected template and recomputes myLibraryChanged against
    // the initial name; a change fires both a deselect and a select event, and each reads the
    // current selection.
    myLibrariesCombo.addItemListener(e -> {
      updateTestNameAndNamespaces(project, myTestTargetTextField.getText());
      myLibraryChanged = !StringUtil.equals(getSelectedTestCreateInfo().getName(), selectedTechnologyName);
    });

    registerLibrariesUpDownShortcut();

    myLibrariesComboWrapper.add(myLibrariesCombo);
    myLibrariesLabel.setLabelFor(myLibrariesCombo);
  }

  /**
   * Up and Down pressed in the name field are routed to the template combo's arrow action, so
   * templates can be cycled without leaving the name; the hint label shows the arrows icon and a
   * tooltip.
   */
  private void registerLibrariesUpDownShortcut() {
    myLibrariesUpDownHint.setIcon(PlatformIcons.UP_DOWN_ARROWS);
    myLibrariesUpDownHint.setToolTipText(PhpBundle.message("actions.new.test.class.dialog.arrows.libraries.hint"));
    KeyboardShortcut upShortcut = new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), null);
    KeyboardShortcut downShortcut = new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), null);
    PhpNewFileDialog.getCbArrowAction(myLibrariesCombo).
      registerCustomShortcutSet(new CustomShortcutSet(new Shortcut[]{upShortcut, downShortcut}), myNameTextField);
  }

  /**
   * The test name comes from the short name of the target, e.g. "App\Models\User" gives the
   * template's default test name for "User"; an empty target gives the name for an empty string.
   */
  private void updateTestNameAndNamespaces(@NotNull Project project, @NotNull String targetClassName) {
    updateNamespacesSuggestions(getTestNamespaces(project));

    myNameTextField.setText(getSelectedTestCreateInfo().getDefaultTestName(PhpLangUtil.toShortName(targetClassName)));
  }

  /**
   * Namespaces suggested for the current directory, or the global namespace when there is none,
   * are each mapped by the selected template to its test namespaces, then flattened and
   * de-duplicated in first-seen order.
   */
  private @NotNull List<String> getTestNamespaces(@NotNull Project project) {
    PhpTestCreateInfo testCreateInfo = getSelectedTestCreateInfo();
    List<String> namespaces = myDirectory != null ? PhpNamespaceCompositeProvider.INSTANCE.suggestNamespaces(myDirectory)
                                                  : PhpNamespaceProvider.GLOBAL_NAMESPACE;
    return StreamEx.of(namespaces)
      .flatMap(namespace -> testCreateInfo.getTestNamespaces(project, namespace).stream())
      .distinct()
      .toList();
  }

  /**
   * Overridden so the title names the class when the dialog was opened for an element.
   */
  @Override
  protected void init() {
    super.init();
    setTitle(mySelectedElementName != null
             ? PhpBundle.message("actions.new.test.class.dialog.title.named", mySelectedElementName)
             : PhpBundle.message("actions.new.test.class.dialog.title"));
  }

  @Override
  protected @Nullable String getDimensionServiceKey() {
    return "com.jetbrains.php.test.PhpNewTestDialog";
  }

  @Override
  public @Nullable JComponent getPreferredFocusedComponent() {
    // With a preselected element the target panel is hidden, so focus goes to the test name;
    // otherwise to the class-to-test field.
    return mySelectedElementName != null ? myNameTextField : myTestTargetTextField;
  }

  /**
   * Relies on initTestLibraryCombo having added at least one template, which leaves one selected.
   */
  public @NotNull PhpTestCreateInfo getSelectedTestCreateInfo() {
    Object selectedItem = myLibrariesCombo.getSelectedItem();
    assert selectedItem instanceof PhpTestCreateInfo;
    PhpTestCreateInfo testCreateInfo = (PhpTestCreateInfo)selectedItem;
    return testCreateInfo;
  }

  @Override
  public @NotNull String getTemplateName() {
    return getSelectedTestCreateInfo().getTemplateName();
  }

  @Override
  public @NotNull Properties getProperties(@NotNull PsiDirectory directory) {
    Properties properties = super.getProperties(directory);
    String fqn = PhpLangUtil.toName(myTestTargetTextField.getText());
    String testedClassName = PhpLangUtil.toShortName(fqn);
    if (StringUtil.isNotEmpty(testedClassName)) {
      properties.setProperty("TESTED_NAME", testedClassName);
    }
    String testedNamespace = PhpLangUtil.getParentQualifiedName(fqn);
    if (!PhpLangUtil.isGlobalNamespaceName(testedNamespace)) {
      properties.setProperty("TESTED_NAMESPACE", testedNamespace);
    }
    return properties;
  }

  /**
   * These components need the project, so they are built here before setupUI lays them out.
   */
  private void createUIComponents() {
    myNamespaceCombobox = new PhpNamespaceComboBox(getProject(), "", getDisposable());
    myTestTargetTextField = new EditorTextField("", getProject(), FileTypes.PLAIN_TEXT);
    // The directory combo is narrowed to test source directories when its base directory lies in
    // source content, and then refreshed for the namespace currently chosen.
    myDirectoryCombobox = new PhpPsrDirectoryComboBox(getProject()) {
      @Override
      public void init(@NotNull VirtualFile baseDir, @NotNull String namespace) {
        super.init(baseDir, namespace);
        ProjectFileIndex projectFileIndex = ProjectRootManager.getInstance(PhpNewTestDialog.this.myProject).getFileIndex();
        if (projectFileIndex.isInSourceContent(baseDir)) {
          setDirectoriesFilter(file -> projectFileIndex.isInTestSourceContent(file));
        }

        updateDirectories(PhpNewTestDialog.this.getNamespace());
      }
    };
  }

  @Override
  protected @Nullable String getHelpId() {
    return "reference.php.reference.testing.create.new.phpunit.test";
  }

  /**
   * The template is stored before the base OK handling so the next dialog preselects it.
   */
  @Override
  protected void doOKAction() {
    saveDefaultLibraryName();

    super.doOKAction();
  }

  private void saveDefaultLibraryName() {
    PropertiesComponent.getInstance(myProject).setValue(DEFAULT_LIBRARY_NAME_PROPERTY, getSelectedTestCreateInfo().getName());
  }

  @Nullable
  public PhpClass getSelectedTargetClass(@NotNull Project project) {
    Collection<PhpClass> classesByFQN = PhpIndex.getInstance(project).getClassesByFQN(PhpLangUtil.toFQN(myTestTargetTextField.getText()));
    if (classesByFQN.isEmpty()) {
      return null;
    }
    if (classesByFQN.size() == 1) {
      return ContainerUtil.getFirstItem(classesByFQN);
    }

    return ContainerUtil.find(classesByFQN, phpClass -> StringUtil.equals(getFilePath(phpClass), (String)myTestTargetFileCombo.getSelectedItem()));
  }

  /**
   * Built from the raw text whether or not such a class exists.
   */
  public @NotNull String getTargetClassFqn() {
    return PhpLangUtil.toFQN(myTestTargetTextField.getText());
  }

  private static @NotNull String getFilePath(@NotNull PhpClass clazz) {
    return clazz.getContainingFile().getVirtualFile().getPath();
  }

  /**
   * An unresolved target yields an empty table. Otherwise the public methods are wrapped and
   * sorted: those declared in the target's own file first, then by PhpMemberInfo's natural order.
   */
  private @NotNull List<PhpMemberInfo> getClassMembersInfo(@NotNull Project project,  boolean showInheritedMethods) {
    PhpClass targetClass = getSelectedTargetClass(project);
    if (targetClass == null) {
      return Collections.emptyList();
    }
    return StreamEx.of(getPublicMethods(targetClass, showInheritedMethods).map(PhpMemberInfo::new)
                         .sorted(ownMethodsFirst(targetClass.getContainingFile()).thenComparing(memberInfo -> memberInfo)))
      .toList();
  }

  /**
   * Puts members declared in the target's file before members from other files; when both come
   * from the same file or both from other files it returns 0, leaving the order to the next
   * comparator. E.g. an inherited method from a parent in another file sorts after every own
   * method.
   */
  private static @NotNull Comparator<PhpMemberInfo> ownMethodsFirst(@NotNull PsiFile targetContainingFile) {
    return (m1, m2) -> {
      PsiFile m1File = m1.getMember().getContainingFile();
      PsiFile m2File = m2.getMember().getContainingFile();
      if (m1File != m2File) {
        if (m1File == targetContainingFile) {
          return -1;
        }
        if (m2File == targetContainingFile) {
          return 1;
        }
      }

      return 0;
    };
  }

  /**
   * getMethods includes inherited methods, getOwnMethods only those declared in the class; either
   * way only public ones are kept.
   */
  private static @NotNull StreamEx<Method> getPublicMethods(@NotNull PhpClass targetClass, boolean showInheritedMethods) {
    StreamEx<Method> classMethods = showInheritedMethods ? StreamEx.of(targetClass.getMethods())
                                                       : StreamEx.of(targetClass.getOwnMethods());
    return classMethods.filter(it -> it.getAccess().isPublic());
  }

  /**
   * Keeps only entries that are PhpMemberInfo wrapping a PhpClassMember and collects their members
   * into a set.
   */
  public @NotNull Set<PhpClassMember> getSelectedClassMembers() {
    return StreamEx.of((Collection<?>)myMethodsPanel.getTable().getSelectedMemberInfos()).select(PhpMemberInfo.class).map(PhpMemberInfo::getMember).select(PhpClassMember.class).toSet();
  }

  // Builds the dialog layout and binds the form components to their fields.
  private void setupUI() {
    createUIComponents();
    JPanel mainPanel = new JPanel();
    myMainPanel = mainPanel;
    // Main grid rows from top: template selector, class-to-test section, test class section, then
    // a spacer that takes the remaining height.
    mainPanel.setLayout(new GridLayoutManager(4, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    mainPanel.add(new Spacer(), new GridConstraints(3, 0, 1, 3, 0, 2, 1, 6, null, null, null));

    JPanel testClassPanel = new JPanel();
    // Rows: name, namespace, namespace hint, file name, directory, directory hint, methods label
    // with the inherited-methods checkbox, and the methods table spanning all three columns.
    testClassPanel.setLayout(new GridLayoutManager(8, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    testClassPanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    mainPanel.add(testClassPanel, new GridConstraints(2, 0, 1, 3, 0, 3, 3, 3, null, null, null, 0, true));
    testClassPanel.setBorder(IdeBorderFactory.PlainSmallWithIndent.createTitledBorder(null,
      ResourceBundle.getBundle("messages/PhpBundle").getString("actions.new.test.class.dialog.border.title.test.class"),
      0, 0, null, null));

    JLabel namespaceLabel = new JBLabel();
    loadLabelText(namespaceLabel,
                  ResourceBundle.getBundle("messages/PhpBundle").getString("actions.new.test.class.dialog.label.namespace"));
    testClassPanel.add(namespaceLabel, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, new Dimension(69, 14), null));

    JLabel fileNameLabel = new JBLabel();
    loadLabelText(fileNameLabel,
                  ResourceBundle.getBundle("messages/PhpBundle").getString("actions.new.test.class.dialog.label.file.name"));
    testClassPanel.add(fileNameLabel, new GridConstraints(3, 0, 1, 1, 8, 0, 0, 0, null, new Dimension(69, 14), null));

    EditorTextField nameTextField = new EditorTextField();
    myNameTextField = nameTextField;
    testClassPanel.add(nameTextField, new GridConstraints(0, 1, 1, 1, 0, 1, 6, 0, null, null, null));

    PhpNamespaceComboBox namespaceCombobox = myNamespaceCombobox;
    testClassPanel.add(namespaceCombobox, new GridConstraints(1, 1, 1, 1, 0, 1, 6, 0, null, null, null));

    EditorTextField fileNameTextField = new EditorTextField();
    myFileNameTextField = fileNameTextField;
    testClassPanel.add(fileNameTextField, new GridConstraints(3, 1, 1, 1, 0, 1, 6, 0, null, null, null));

    JLabel nameLabel = new JBLabel();
    loadLabelText(nameLabel,
                  ResourceBundle.getBundle("messages/PhpBundle").getString("actions.new.test.class.dialog.label.name"));
    testClassPanel.add(nameLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));

    JBLabel namespaceCompletionHintLabel = new JBLabel();
    myNamespaceCompletionHintLabel = namespaceCompletionHintLabel;
    namespaceCompletionHintLabel.setComponentStyle(UIUtil.ComponentStyle.MINI);
    testClassPanel.add(namespaceCompletionHintLabel, new GridConstraints(2, 1, 1, 1, 8, 0, 0, 0, null, null, null));

    JBLabel directoryLabel = new JBLabel();
    loadLabelText(directoryLabel,
                  ResourceBundle.getBundle("messages/PhpBundle").getString("actions.new.test.class.dialog.label.directory"));
    testClassPanel.add(directoryLabel, new GridConstraints(4, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    testClassPanel.add(myDirectoryCombobox, new GridConstraints(4, 1, 1, 1, 0, 1, 6, 0, null, null, null));

    JBLabel editDirectoryHintLabel = new JBLabel();
    myEditDirectoryHintLabel = editDirectoryHintLabel;
    editDirectoryHintLabel.setComponentStyle(UIUtil.ComponentStyle.MINI);
    testClassPanel.add(editDirectoryHintLabel, new GridConstraints(5, 1, 1, 1, 8, 0, 0, 0, null, null, null));

    JBLabel librariesUpDownHint = new JBLabel();
    myLibrariesUpDownHint = librariesUpDownHint;
    // Third column of the name row, beside the name field whose Up and Down keys cycle templates.
    testClassPanel.add(librariesUpDownHint, new GridConstraints(0, 2, 1, 1, 0, 0, 0, 0, null, null, null));

    JBLabel methodsPanelLabel = new JBLabel();
    myMethodsPanelLabel = methodsPanelLabel;
    loadLabelText(methodsPanelLabel,
                  ResourceBundle.getBundle("messages/PhpBundle").getString("actions.new.test.class.dialog.select.methods"));
    testClassPanel.add(methodsPanelLabel, new GridConstraints(6, 0, 1, 1, 8, 0, 6, 0, null, null, null));

    JBCheckBox showInheritedMembersCheckBox = new JBCheckBox();
    myShowInheritedMembersCheckBox = showInheritedMembersCheckBox;
    loadButtonText(showInheritedMembersCheckBox,
                   ResourceBundle.getBundle("messages/PhpBundle")
                     .getString("actions.new.test.class.dialog.select.methods.show.inherited.methods"));
    testClassPanel.add(showInheritedMembersCheckBox, new GridConstraints(6, 1, 1, 1, 8, 0, 0, 0, null, null, null, 1));

    JPanel methodsTableWrapper = new JPanel();
    myMethodsTableWrapper = methodsTableWrapper;
    // The member selection panel is added later in the constructor; CardLayout makes it fill the
    // wrapper.
    methodsTableWrapper.setLayout(new CardLayout(0, 0));
    testClassPanel.add(methodsTableWrapper, new GridConstraints(7, 0, 1, 3, 0, 3, 3, 3, null, null, null));

    JPanel testTargetPanel = new JPanel();
    myTestTargetPanel = testTargetPanel;
    testTargetPanel.setLayout(new GridLayoutManager(3, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    testTargetPanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    mainPanel.add(testTargetPanel, new GridConstraints(1, 0, 1, 3, 0, 3, 3, 3, null, null, null, 0, true));
    testTargetPanel.setBorder(IdeBorderFactory.PlainSmallWithIndent.createTitledBorder(null,
      ResourceBundle.getBundle("messages/PhpBundle").getString("actions.new.test.class.dialog.border.title.class.to.test"),
      0, 0, null, null));

    JComponent testTargetTextField = myTestTargetTextField;
    // The class to test may be left empty; then no TESTED_NAME is passed to the template.
    testTargetTextField.setToolTipText("optional");
    testTargetPanel.add(testTargetTextField, new GridConstraints(0, 1, 1, 1, 0, 1, 6, 0, null, null, null));

    JLabel fqnLabel = new JBLabel();
    loadLabelText(fqnLabel,
                  ResourceBundle.getBundle("messages/PhpBundle").getString("actions.new.test.class.dialog.label.fqn"));
    testTargetPanel.add(fqnLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));

    JBLabel testTargetCompletionHintLabel = new JBLabel();
    myTestTargetCompletionHintLabel = testTargetCompletionHintLabel;
    testTargetCompletionHintLabel.setComponentStyle(UIUtil.ComponentStyle.MINI);
    testTargetCompletionHintLabel.setFontColor(UIUtil.FontColor.NORMAL);
    testTargetCompletionHintLabel.setText("");
    testTargetPanel.add(testTargetCompletionHintLabel, new GridConstraints(1, 1, 1, 1, 8, 0, 0, 0, null, null, null));

    JBLabel targetFilePathLabel = new JBLabel();
    loadLabelText(targetFilePathLabel,
                  ResourceBundle.getBundle("messages/PhpBundle")
                    .getString("actions.new.test.class.dialog.border.title.target.class.file.path"));
    testTargetPanel.add(targetFilePathLabel, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null));

    // Filled by the target text listener with one path per class sharing the typed FQN.
    ComboBox<String> testTargetFileCombo = new ComboBox<>();
    myTestTargetFileCombo = testTargetFileCombo;
    testTargetPanel.add(testTargetFileCombo, new GridConstraints(2, 1, 1, 1, 0, 1, 2, 0, null, null, null));

    JPanel librariesComboWrapper = new JPanel();
    myLibrariesComboWrapper = librariesComboWrapper;
    // Left-aligned flow with 5-pixel gaps; the template combo is appended after these children by
    // initTestLibraryCombo.
    librariesComboWrapper.setLayout(new FlowLayout(0, 5, 5));
    mainPanel.add(librariesComboWrapper, new GridConstraints(0, 0, 1, 3, 0, 3, 3, 3, null, null, null, 0, true));

    JBLabel librariesLabel = new JBLabel();
    myLibrariesLabel = librariesLabel;
    // Fixed text with its mnemonic 'T' on the first character, set directly instead of through
    // loadLabelText.
    librariesLabel.setText("Test file template:");
    librariesLabel.setDisplayedMnemonic('T');
    librariesLabel.setDisplayedMnemonicIndex(0);
    librariesComboWrapper.add(librariesLabel);
    librariesComboWrapper.add(new Spacer());
    librariesComboWrapper.add(new Spacer());

    // Linking labels to components lets a label's mnemonic move focus to its field.
    namespaceLabel.setLabelFor(namespaceCombobox);
    fileNameLabel.setLabelFor(fileNameTextField);
    nameLabel.setLabelFor(nameTextField);
    fqnLabel.setLabelFor(testTargetTextField);
  }

  /**
   * Returns the panel built by setupUI.
   */
  public JComponent getRootComponent() {
    return myMainPanel;
  }

  // The first single '&' marks the mnemonic character; "&&" stands for a literal '&'.
  private void loadLabelText(JLabel label, String text) {
    // mnemonicIndex is the buffer length before the character is appended, so it points into the
    // stripped text: "Save &as" gives "Save as" with 'a' at index 5, "A&&B" gives "A&B" with no
    // mnemonic, and a trailing '&' is dropped. Only the first single '&' counts.
    StringBuffer buffer = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        if (i == text.length()) {
          break;
        }
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          mnemonicIndex = buffer.length();
        }
      }
      buffer.append(text.charAt(i));
    }
    label.setText(buffer.toString());
    if (haveMnemonic) {
      label.setDisplayedMnemonic(mnemonic);
      label.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }

  // The first single '&' marks the mnemonic character; "&&" stands for a literal '&'.
  private void loadButtonText(AbstractButton button, String text) {
    // Same parsing as loadLabelText, applied to a button: "Show &inherited" gives "Show inherited"
    // with mnemonic 'i' at index 5, and the stripped text, mnemonic and index are set on the
    // button.
    StringBuffer buffer = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        if (i == text.length()) {
          break;
        }
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          mnemonicIndex = buffer.length();
        }
      }
      buffer.append(text.charAt(i));
    }
    button.setText(buffer.toString());
    if (haveMnemonic) {
      button.setMnemonic(mnemonic);
      button.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }
}
