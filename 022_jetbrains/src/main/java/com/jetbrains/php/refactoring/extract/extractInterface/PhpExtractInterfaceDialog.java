/*
 * Shows the options for extracting an interface from a PHP class: the interface name, its
 * namespace and directory, whether to replace class references, how PHPDoc is handled, and which
 * members to include. When the user confirms, doAction re-checks the input, builds the file to
 * create and passes everything to PhpExtractInterfaceProcessor. Validation is split in two.
 * findValidationError holds the cheap name and namespace checks shared by doAction and doValidate,
 * and doValidate adds the index lookup and the public-member rule. All UI fields, and
 * myMemberInfoModel, are created in createCenterPanel during init(), so validation and
 * getSelectedMemberInfos work only after the constructor finishes.
 */
package com.jetbrains.php.refactoring.extract.extractInterface;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.ui.VerticalFlowLayout;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.refactoring.classMembers.MemberInfoChange;
import com.intellij.refactoring.classMembers.MemberInfoModel;
import com.intellij.refactoring.ui.RefactoringDialog;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.NonFocusableCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBTextField;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.refactoring.PhpDependencyMemberInfoModel;
import com.jetbrains.php.refactoring.PhpFileCreationInfo;
import com.jetbrains.php.refactoring.PhpMemberInfo;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.ui.PhpMemberSelectionPanel;
import com.jetbrains.php.refactoring.validation.PhpFilePathValidationException;
import com.jetbrains.php.roots.ui.PhpPsrNamespacePanel;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.Border;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This dialog appears when "Extract Interface" refactoring action has started. It allows user to set parameters which needed
 * for refactoring.
 */
public class PhpExtractInterfaceDialog extends RefactoringDialog {
  private static final String HELP_ID = "refactoring.extractInterface";
  /**
   * Returned by getDimensionServiceKey so that the platform remembers this dialog's size and
   * position between openings.
   */
  private static final String DIMENSION_SERVICE_KEY = "#com.jetbrains.php.refactoring.extract.interface.PhpExtractInterfaceDialog#";

  private JTextField myInterfaceTextField;
  private NonFocusableCheckBox myReplaceClassReference;
  private PhpPsrNamespacePanel myDirectoryChoosePanel;
  /**
   * Built in createCenterPanel and stays null until then; getSelectedMemberInfos uses it to drop
   * members the dependency model has disabled.
   */
  protected MemberInfoModel<PhpClassMember, PhpMemberInfo> myMemberInfoModel;
  private PhpClass myClass;
  protected List<PhpMemberInfo> myMemberInfos;
  /**
   * Only the "do nothing" and "move" buttons are kept as fields; getPhpDocRefactoringType treats
   * the case where neither is selected as COPY.
   */
  private JRadioButton myDoNothingButton;
  private JRadioButton myMoveButton;

  public PhpExtractInterfaceDialog(@NotNull Project project,
                                   @NotNull PhpClass clazz,
                                   List<PhpMemberInfo> memberInfos) {
    super(project, false);

    myClass = clazz;
    myMemberInfos = memberInfos;
    // Must be created before init(), because createInterfacePanel embeds this panel; it starts
    // with the class's namespace and file and is disposed together with the dialog.
    myDirectoryChoosePanel = new PhpPsrNamespacePanel(myProject, myClass.getNamespaceName(), myClass.getContainingFile());
    Disposer.register(getDisposable(), myDirectoryChoosePanel);
    setTitle(PhpBundle.message("refactoring.extract.interface.title", myClass.getName()));

    // Builds the UI through createCenterPanel, which reads myClass and myMemberInfos, so both must
    // be assigned first.
    init();
  }

  @NotNull
  private static String generateDefaultInterfaceName(@NotNull String className) {
    // The default is the class name unchanged, so with the namespace also unchanged the FQN equals
    // the class's own (App\Foo to App\Foo), and findValidationError rejects it until the user
    // edits the name or namespace.
    return className;
  }

  protected void doAction() {
    String namespaceName = myDirectoryChoosePanel.getNamespaceName();
    // Only the shared cheap checks run again here; the index lookup and the public-modifier check
    // done in doValidate are not repeated.
    ValidationInfo error = findValidationError();
    if (error != null) {
      showErrorMessage(error.message);
      return;
    }

    try {
      String interfaceName = myInterfaceTextField.getText();
      // For example, the name FooInterface becomes FooInterface.php, using the default extension
      // of the PHP file type.
      String fileName = interfaceName + "." + PhpFileType.INSTANCE.getDefaultExtension();
      // Can throw PhpFilePathValidationException for the chosen directory and name; the catch
      // below shows it as an error and leaves the dialog open.
      PhpFileCreationInfo newFileConfiguration =
        PhpFileCreationInfo.generateConfiguration(myProject, myDirectoryChoosePanel.getSelectedDirectory(), fileName);

      boolean replaceClassReferences = myReplaceClassReference.isSelected();
      PhpExtractInterfaceProcessor.PhpDocRefactoringType docRefactoringType = getPhpDocRefactoringType();
      PhpExtractInterfaceProcessor processor = new PhpExtractInterfaceProcessor(myProject,
                                                                                myClass,
                                                                                interfaceName,
                                                                                namespaceName,
                                                                                newFileConfiguration,
                                                                                getSelectedMemberInfos(),
                                                                                docRefactoringType,
                                                                                replaceClassReferences);
      // The dialog has no preview button, so replacing references turns preview on here so that
      // the user sees the affected usages before they change.
      if (replaceClassReferences) {
        setPreviewResults(true);
      }
      invokeRefactoring(processor);
    }

    catch (PhpFilePathValidationException e) {
      showErrorMessage(e.getMessage());
    }
  }

  /**
   * Maps the radio group to a processor option, with COPY as the fallback for the unstored copy
   * button, which is also selected by default.
   */
  private PhpExtractInterfaceProcessor.PhpDocRefactoringType getPhpDocRefactoringType() {
    if (myDoNothingButton.isSelected()) {
      return PhpExtractInterfaceProcessor.PhpDocRefactoringType.DO_NOTHING;
    } else if (myMoveButton.isSelected()) {
      return PhpExtractInterfaceProcessor.PhpDocRefactoringType.MOVE;
    } else {
      return PhpExtractInterfaceProcessor.PhpDocRefactoringType.COPY;
    }
  }

  @Nullable
  protected ValidationInfo doValidate() {
    ValidationInfo error = findValidationError();
    if (error != null) {
      return error;
    }

    String interfaceName = myInterfaceTextField.getText();
    String namespaceName = myDirectoryChoosePanel.getNamespaceName();
    String newInterfaceFqn = PhpLangUtil.toFQN(namespaceName + "\\" + interfaceName);

    // Any class, interface or trait already indexed under the new FQN blocks the extraction; the
    // file of the first match is named in the message.
    Collection<PhpClass> classes = PhpIndex.getInstance(myProject).getAnyByFQN(newInterfaceFqn);
    if (!classes.isEmpty()) {
      String fileName = classes.iterator().next().getContainingFile().getName();
      String message = PhpBundle.message("validation.class.already.exists", fileName);
      return new ValidationInfo(message, myInterfaceTextField);
    }

    // Only members that are both checked and enabled are examined; a single non-public one fails
    // validation, and that message is not tied to a component.
    for (PhpMemberInfo info : getSelectedMemberInfos()) {
      PhpModifier modifier = ((PhpClassMember) info.getMember()).getModifier();
      if (!modifier.isPublic()) {
        return new ValidationInfo(PhpBundle.message("refactoring.extract.interface.validation.members.modifier"));
      }
    }

    return super.doValidate();
  }

  /**
   * Returns null when the input passes. An empty namespace is accepted and skips the
   * namespace-name check.
   */
  private ValidationInfo findValidationError() {
    String interfaceName = myInterfaceTextField.getText();
    if (!PhpNameUtil.isValidClassName(interfaceName)) {
      return new ValidationInfo(PhpBundle.message("validation.class.not.valid.name", interfaceName), myInterfaceTextField);
    }

    String namespaceName = myDirectoryChoosePanel.getNamespaceName();
    if (StringUtil.isNotEmpty(namespaceName) && !PhpNameUtil.isValidNamespaceFullName(namespaceName)) {
      String message = PhpBundle.message("refactoring.common.validation.namespace.name", namespaceName);
      return new ValidationInfo(message, myDirectoryChoosePanel.getNamespaceField());
    }

    // The namespace and name are joined with a backslash before conversion; for example,
    // App\Models and Foo give App\Models\Foo, which is then compared with the source class's FQN.
    String newInterfaceFqn = PhpLangUtil.toFQN(namespaceName + "\\" + interfaceName);
    if (PhpLangUtil.equalsClassNames(myClass.getFQN(), newInterfaceFqn)) {
      String fileName = myClass.getContainingFile().getName();
      String message = PhpBundle.message("validation.class.already.exists", fileName);
      return new ValidationInfo(message, myInterfaceTextField);
    }

    return null;
  }

  /**
   * Returning false lets doValidate run as the user types, instead of waiting for the first OK.
   */
  protected boolean postponeValidation() {
    return false;
  }

  private void showErrorMessage(@NotNull String message) {
    CommonRefactoringUtil.showErrorMessage(getTitle(), message, getHelpId(), myProject);
  }

  @Nullable
  protected JComponent createCenterPanel() {
    String className = myClass.getName();

    // Layout: the name, checkbox and namespace panel sit in the center; the member table and the
    // PHPDoc options share the south row, on the west and east.
    JPanel panel = new JPanel(new BorderLayout());
    JPanel interfacePanel = createInterfacePanel(className);
    panel.add(interfacePanel, BorderLayout.CENTER);

    JPanel south = new JPanel(new BorderLayout());

    PhpMemberSelectionPanel memberSelectionPanel
      = new PhpMemberSelectionPanel(PhpBundle.message("refactoring.extract.interface.members.title"), myMemberInfos, null);
    // The model first receives a change that covers every member info, so dependency-based
    // enabling is computed before the table is shown; the listener then keeps it current as
    // checkboxes toggle.
    myMemberInfoModel = new PhpDependencyMemberInfoModel(myClass);
    myMemberInfoModel.memberInfoChanged(new MemberInfoChange(myMemberInfos));
    memberSelectionPanel.getTable().setMemberInfoModel(myMemberInfoModel);
    memberSelectionPanel.getTable().addMemberInfoChangeListener(myMemberInfoModel);
    south.add(memberSelectionPanel, BorderLayout.WEST);

    JPanel phpDocPanel = createPhpDocPanel();
    south.add(phpDocPanel, BorderLayout.EAST);

    panel.add(south, BorderLayout.SOUTH);
    return panel;
  }

  @NotNull
  private JPanel createPhpDocPanel() {
    myDoNothingButton = new JRadioButton(PhpBundle.message("refactoring.extract.interface.phpdoc.do.nothing"));
    myMoveButton = new JRadioButton(PhpBundle.message("refactoring.extract.interface.phpdoc.move"));
    // COPY is selected at start, and the button group keeps exactly one of the three options
    // selected.
    JRadioButton copyButton = new JRadioButton(PhpBundle.message("refactoring.extract.interface.phpdoc.copy"), true);

    ButtonGroup phpDocButtonGroup = new ButtonGroup();
    phpDocButtonGroup.add(myDoNothingButton);
    phpDocButtonGroup.add(copyButton);
    phpDocButtonGroup.add(myMoveButton);

    JPanel panel = new JPanel(new VerticalFlowLayout(0, 0, 5, true, false));
    String title = PhpBundle.message("refactoring.extract.interface.phpdoc.title");
    @SuppressWarnings("MagicConstant") Border titledBorder = IdeBorderFactory.createTitledBorder(title, false);
    Border emptyBorder = BorderFactory.createEmptyBorder(0, 5, 5, 5);
    Border border = BorderFactory.createCompoundBorder(titledBorder, emptyBorder);
    panel.setBorder(border);
    panel.add(myDoNothingButton);
    panel.add(copyButton);
    panel.add(myMoveButton);

    return panel;
  }

  @NotNull
  private JPanel createInterfacePanel(@NotNull String className) {
    JPanel subPanel = new JPanel(new BorderLayout());

    JLabel interfaceLabel = new JBLabel(PhpBundle.message("refactoring.extract.interface.field"));
    String interfaceName = generateDefaultInterfaceName(className);
    myInterfaceTextField = new JBTextField(interfaceName);
    interfaceLabel.setLabelFor(myInterfaceTextField);
    subPanel.add(interfaceLabel, BorderLayout.NORTH);
    subPanel.add(myInterfaceTextField, BorderLayout.CENTER);

    // When checked, doAction enables preview and tells the processor to replace references to the
    // class.
    myReplaceClassReference = new NonFocusableCheckBox(PhpBundle.message("refactoring.extract.replace.class.reference"));
    subPanel.add(myReplaceClassReference, BorderLayout.SOUTH);

    JPanel interfacePanel = new JPanel(new BorderLayout());
    interfacePanel.add(subPanel, BorderLayout.NORTH);
    interfacePanel.add(myDirectoryChoosePanel, BorderLayout.CENTER);

    return interfacePanel;
  }

  @Nullable
  protected String getDimensionServiceKey() {
    return DIMENSION_SERVICE_KEY;
  }

  @Nullable
  protected String getHelpId() {
    return HELP_ID;
  }

  @Nullable
  public JComponent getPreferredFocusedComponent() {
    return myInterfaceTextField;
  }

  /**
   * With no preview button, preview happens only when doAction forces it for reference
   * replacement.
   */
  protected boolean hasPreviewButton() {
    return false;
  }

  @NotNull
  public List<PhpMemberInfo> getSelectedMemberInfos() {
    // Keeps the order of myMemberInfos and needs myMemberInfoModel, so it must not be called
    // before createCenterPanel has run.
    List<PhpMemberInfo> list = new ArrayList<>(myMemberInfos.size());
    for (PhpMemberInfo info : myMemberInfos) {
      if (info.isChecked() && myMemberInfoModel.isMemberEnabled(info)) {
        list.add(info);
      }
    }

    return list;
  }
}
