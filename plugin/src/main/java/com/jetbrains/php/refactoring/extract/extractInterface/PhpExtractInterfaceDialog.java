/*
 * Collects the input for extracting an interface from a PHP class: the interface name, its
 * namespace and target directory, which methods go into it, how PHPDoc is handled and whether
 * references to the class are replaced. The constructor stores the class and member infos, then
 * calls init(), which builds the panels and the member model that getSelectedMemberInfos later
 * reads. As the user edits, doValidate checks the names, clashes with indexed classes and member
 * visibility. On OK, doAction repeats the index-free checks, builds a PhpExtractInterfaceProcessor
 * from the widgets' state and runs it.
 */
package com.jetbrains.php.refactoring.extract.extractInterface;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.ui.VerticalFlowLayout;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiManager;
import com.intellij.refactoring.classMembers.MemberInfoChange;
import com.intellij.refactoring.classMembers.MemberInfoModel;
import com.intellij.refactoring.ui.RefactoringDialog;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBTextField;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.refactoring.PhpDependencyMemberInfoModel;
import com.jetbrains.php.refactoring.PhpMemberInfo;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.PhpFileCreationInfo;
import com.jetbrains.php.refactoring.ui.PhpMemberSelectionPanel;
import com.jetbrains.php.refactoring.ui.PhpPsrNamespacePanel;
import com.jetbrains.php.refactoring.validation.PhpFilePathValidationException;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.Border;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpExtractInterfaceDialog extends RefactoringDialog {

  private static final String HELP_ID = "refactoring.extractInterface"; //NON-NLS
  /**
   * Key under which the platform remembers this dialog's size and position between openings.
   */
  private static final String DIMENSION_SERVICE_KEY = "#com.jetbrains.php.refactoring.extract.interface.PhpExtractInterfaceDialog#";

  private JTextField myInterfaceTextField;
  private JCheckBox myReplaceClassReference;
  private PhpPsrNamespacePanel myDirectoryChoosePanel;
  /**
   * Assigned in createCenterPanel rather than the constructor, so it stays null until init() has
   * built the UI; getSelectedMemberInfos dereferences it.
   */
  protected MemberInfoModel<PhpPsiElement, PhpMemberInfo> myMemberInfoModel;
  private PsiDirectory myBaseDirectory;

  private PhpClass myClass;
  /**
   * Passed to the member selection table built in createCenterPanel; getSelectedMemberInfos
   * filters this list by each entry's checked flag and the model's enabled state.
   */
  protected List<PhpMemberInfo> myMemberInfos;
  /**
   * Only two of the three PHPDoc radio buttons are kept as fields; the copy button is local, and
   * its choice is inferred when neither of these is selected.
   */
  private JRadioButton myDoNothingButton;
  private JRadioButton myMoveButton;

  public PhpExtractInterfaceDialog(@NotNull final Project project, @NotNull PhpClass phpClass, List<PhpMemberInfo> memberInfos) {
    super(project, false);

    myClass = phpClass;
    myMemberInfos = memberInfos;

    myBaseDirectory = PsiManager.getInstance(myProject).findDirectory(myProject.getBaseDir());
    myDirectoryChoosePanel = new PhpPsrNamespacePanel(myProject, myClass.getNamespaceName(), myClass.getContainingFile());
    // Registering the namespace panel with the dialog's disposable ties its disposal to the dialog
    // closing.
    Disposer.register(getDisposable(), myDirectoryChoosePanel);

    setTitle(PhpBundle.message("refactoring.extract.interface.title", myClass.getName()));
    // init() builds the UI through createCenterPanel, so every field it reads (myClass,
    // myMemberInfos, myDirectoryChoosePanel) must already be set above this call.
    init();
  }

  @NotNull
  private static String generateDefaultInterfaceName(@NotNull String className) {
    // Returns the class name unchanged, so the field opens holding the class's own name.
    return className;
  }

  @Override
  protected void doAction() {
    String namespaceName = myDirectoryChoosePanel.getNamespaceName();

    // Only the index-free checks run again here; the index lookup and the visibility check from
    // doValidate are not repeated.
    final ValidationInfo validationInfo = findValidationError();
    if (validationInfo != null) {
      showErrorMessage(validationInfo.message);
      return;
    }

    try {
      String interfaceName = myInterfaceTextField.getText();

      // The file name is the interface name plus PHP's default extension, e.g. Logger gives
      // Logger.php in the chosen directory; a path problem is raised as
      // PhpFilePathValidationException and shown by the catch below.
      final PhpFileCreationInfo newFileConfiguration =
        PhpFileCreationInfo.generateConfiguration(myProject, myDirectoryChoosePanel.getSelectedDirectory(),
                                                  interfaceName + "." + PhpFileType.INSTANCE.getDefaultExtension());
      final boolean replaceClassReferences = myReplaceClassReference.isSelected();

      final PhpExtractInterfaceProcessor.PhpDocRefactoringType docRefactoringType = getPhpDocRefactoringType();

      PhpExtractInterfaceProcessor interfaceProcessor =
        new PhpExtractInterfaceProcessor(myProject, myClass, interfaceName, namespaceName, newFileConfiguration,
                                         getSelectedMemberInfos(), docRefactoringType, replaceClassReferences);

      // Replacing references switches on the results preview before invokeRefactoring runs the
      // processor.
      if (replaceClassReferences) {
        setPreviewResults(true);
      }

      invokeRefactoring(interfaceProcessor);
    }
    catch (PhpFilePathValidationException ex) {
      showErrorMessage(ex.getMessage());
    }
  }

  /**
   * Copy is both the button selected at creation and the fallback when neither stored button is
   * selected, so it is the default choice.
   */
  private PhpExtractInterfaceProcessor.PhpDocRefactoringType getPhpDocRefactoringType() {
    if (myDoNothingButton.isSelected()) {
      return PhpExtractInterfaceProcessor.PhpDocRefactoringType.DO_NOTHING;
    }
    else if (myMoveButton.isSelected()) {
      return PhpExtractInterfaceProcessor.PhpDocRefactoringType.MOVE;
    }
    else {
      return PhpExtractInterfaceProcessor.PhpDocRefactoringType.COPY;
    }
  }

  @Nullable
  @Override
  protected ValidationInfo doValidate() {
    ValidationInfo vi = findValidationError();
    if (vi != null) {
      return vi;
    }

    String interfaceName = myInterfaceTextField.getText();
    String namespaceName = myDirectoryChoosePanel.getNamespaceName();
    // Namespace and name are joined with a backslash and normalised, e.g. App and Logger become
    // the fully qualified name for App\Logger, which is then looked up in the index.
    String newInterfaceFqn = PhpLangUtil.toFQN(namespaceName + "\\" + interfaceName);
    Collection<PhpClass> classes = PhpIndex.getInstance(myProject).getAnyByFQN(newInterfaceFqn);
    if (!classes.isEmpty()) {
      // Any indexed class with that name fails validation; only the first match's file is named in
      // the message.
      String fileName = classes.iterator().next().getContainingFile().getName();
      String message = PhpBundle.message("validation.class.already.exists", fileName);
      return new ValidationInfo(message, myInterfaceTextField);
    }

    // Every selected member must be public, as a PHP interface declares only public methods; the
    // first non-public one fails with a message not tied to any field.
    for (PhpMemberInfo memberInfo : getSelectedMemberInfos()) {
      PhpModifier modifier = ((PhpClassMember)memberInfo.getMember()).getModifier();
      if (!modifier.isPublic()) {
        return new ValidationInfo(PhpBundle.message("refactoring.extract.interface.validation.members.modifier"));
      }
    }

    return super.doValidate();
  }

  /**
   * Runs the checks that need no index, in order: class-name syntax, namespace syntax when a
   * namespace is given, and that the new name differs from the source class's own fully qualified
   * name. Returns null when all pass.
   */
  private ValidationInfo findValidationError() {
    String interfaceName = myInterfaceTextField.getText();
    if (!PhpNameUtil.isValidClassName(interfaceName)) {
      return new ValidationInfo(PhpBundle.message("validation.class.not.valid.name", interfaceName), myInterfaceTextField);
    }

    String namespaceName = myDirectoryChoosePanel.getNamespaceName();
    // An empty namespace skips the syntax check.
    if (StringUtil.isNotEmpty(namespaceName) && !PhpNameUtil.isValidNamespaceFullName(namespaceName)) {
      String message = PhpBundle.message("refactoring.common.validation.namespace.name", namespaceName);
      return new ValidationInfo(message, myDirectoryChoosePanel.getNamespaceField());
    }

    String newInterfaceFqn = PhpLangUtil.toFQN(namespaceName + "\\" + interfaceName);
    // Naming the interface the same as the source class within the class's namespace is rejected,
    // and the message names the class's own file.
    if (PhpLangUtil.equalsClassNames(myClass.getFQN(), newInterfaceFqn)) {
      String fileName = myClass.getContainingFile().getName();
      String message = PhpBundle.message("validation.class.already.exists", fileName);
      return new ValidationInfo(message, myInterfaceTextField);
    }
    return null;
  }

  @Override
  protected boolean postponeValidation() {
    return false;
  }

  private void showErrorMessage(@NotNull String errorMessage) {
    CommonRefactoringUtil.showErrorMessage(getTitle(), errorMessage, getHelpId(), myProject);
  }

  @Nullable
  @Override
  protected JComponent createCenterPanel() {
    String className = myClass.getName();

    JPanel mainPanel = new JPanel(new BorderLayout());
    JPanel interfacePanel = createInterfacePanel(className);
    mainPanel.add(interfacePanel, BorderLayout.CENTER);

    JPanel bottomPanel = new JPanel(new BorderLayout());

    final PhpMemberSelectionPanel memberSelectionPanel =
      new PhpMemberSelectionPanel(PhpBundle.message("refactoring.extract.interface.members.title"), myMemberInfos, null);
    myMemberInfoModel = new PhpDependencyMemberInfoModel(myClass);
    // The model is notified of every member info once before being attached to the table, so it
    // starts from the initial selection; later edits reach it through the listener added below.
    myMemberInfoModel.memberInfoChanged(new MemberInfoChange<>(myMemberInfos));
    memberSelectionPanel.getTable().setMemberInfoModel(myMemberInfoModel);
    memberSelectionPanel.getTable().addMemberInfoChangeListener(myMemberInfoModel);
    bottomPanel.add(memberSelectionPanel, BorderLayout.WEST);

    JPanel phpDocPanel = createPhpDocPanel();
    bottomPanel.add(phpDocPanel, BorderLayout.EAST);

    mainPanel.add(bottomPanel, BorderLayout.SOUTH);
    return mainPanel;
  }

  @NotNull
  private JPanel createPhpDocPanel() {
    myDoNothingButton = new JRadioButton(PhpBundle.message("refactoring.extract.interface.phpdoc.do.nothing"));
    myMoveButton = new JRadioButton(PhpBundle.message("refactoring.extract.interface.phpdoc.move"));
    JRadioButton copyButton = new JRadioButton(PhpBundle.message("refactoring.extract.interface.phpdoc.copy"), true);

    ButtonGroup phpDocButtonGroup = new ButtonGroup();
    phpDocButtonGroup.add(myDoNothingButton);
    phpDocButtonGroup.add(copyButton);
    phpDocButtonGroup.add(myMoveButton);

    // Stacks the radio buttons from the top with a 5-pixel vertical gap, stretching them to the
    // panel's width but not its height.
    JPanel phpDocPanel = new JPanel(new VerticalFlowLayout(VerticalFlowLayout.TOP, 0, 5, true, false));

    String title = PhpBundle.message("refactoring.extract.interface.phpdoc.title");
    Border titledBorder = IdeBorderFactory.createTitledBorder(title, false);
    // Adds 5 pixels of inner padding on the left, bottom and right, inside the titled border.
    Border border = BorderFactory.createEmptyBorder(0, 5, 5, 5);
    border = BorderFactory.createCompoundBorder(titledBorder, border);
    phpDocPanel.setBorder(border);

    phpDocPanel.add(myDoNothingButton);
    phpDocPanel.add(copyButton);
    phpDocPanel.add(myMoveButton);
    return phpDocPanel;
  }

  @NotNull
  private JPanel createInterfacePanel(@NotNull String className) {
    JPanel interfacePanel = new JPanel(new BorderLayout());
    JLabel interfaceLabel = new JBLabel(PhpBundle.message("refactoring.extract.interface.field"));

    String interfaceName = generateDefaultInterfaceName(className);
    myInterfaceTextField = new JBTextField(interfaceName);
    interfaceLabel.setLabelFor(myInterfaceTextField);

    interfacePanel.add(interfaceLabel, BorderLayout.NORTH);
    interfacePanel.add(myInterfaceTextField, BorderLayout.CENTER);

    myReplaceClassReference = new JCheckBox(PhpBundle.message("refactoring.extract.replace.class.reference"));
    interfacePanel.add(myReplaceClassReference, BorderLayout.SOUTH);

    JPanel interfaceOptionPanel = new JPanel(new BorderLayout());
    interfaceOptionPanel.add(interfacePanel, BorderLayout.NORTH);
    // The name field, its label and the replace-references checkbox sit above the namespace and
    // directory chooser.
    interfaceOptionPanel.add(myDirectoryChoosePanel, BorderLayout.CENTER);

    return interfaceOptionPanel;
  }

  @Nullable
  @Override
  protected String getDimensionServiceKey() {
    return DIMENSION_SERVICE_KEY;
  }

  @Nullable
  @Override
  protected String getHelpId() {
    return HELP_ID;
  }

  @Nullable
  @Override
  public JComponent getPreferredFocusedComponent() {
    return myInterfaceTextField;
  }

  @Override
  protected boolean hasPreviewButton() {
    // No Preview button is offered; preview is switched on only by doAction when references are
    // replaced.
    return false;
  }

  @NotNull
  public List<PhpMemberInfo> getSelectedMemberInfos() {
    // Keeps, in the original order, each member that is both checked and enabled by the member
    // model; it relies on createCenterPanel having set myMemberInfoModel.
    List<PhpMemberInfo> result = new ArrayList<>(myMemberInfos.size());
    for (PhpMemberInfo memberInfo : myMemberInfos) {
      if (memberInfo.isChecked() && myMemberInfoModel.isMemberEnabled(memberInfo)) {
        result.add(memberInfo);
      }
    }
    return result;
  }
}
