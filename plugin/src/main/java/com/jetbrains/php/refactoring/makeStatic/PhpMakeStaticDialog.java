/*
 * A Swing dialog that collects the user's make-static options and also serves as the
 * PhpMakeStaticSettings handed to PhpMakeStaticProcessor. In createForm, the constructor builds
 * the components through setupUI, setData then supplies the preprocessed method data, and init,
 * inherited from the dialog base, builds the center panel. The center panel's parameter table
 * reads that data, so setData must come before init. Changes to the two checkboxes and to the name
 * field run updateControls, which enables the OK button and the inputs that depend on each option.
 * doAction validates the name once more before it starts the refactoring.
 */
package com.jetbrains.php.refactoring.makeStatic;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.ui.RefactoringDialog;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.move.member.PhpAbstractMemberConflicts;
import com.jetbrains.php.refactoring.move.member.PhpMoveMemberDelegate;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMakeStaticDialog extends RefactoringDialog implements PhpMakeStaticSettings {
  /**
   * getDimensionServiceKey returns this key, under which the IDE stores the dialog's size and
   * position.
   */
  private static final String DIMENSION_SERVICE_KEY_BASE = "#com.jetbrains.php.refactoring.makeStatic.PhpMakeStaticDialog";
  private JCheckBox myParametersForFieldCb;
  private JCheckBox myObjectAsParameterCb;
  private JPanel myParametersPanel;
  private JPanel wholePanel;
  private JPanel mySignaturePanel;
  private JTextField myObjectName;
  private final Method myMethod;
  private final Project myProject;
  /**
   * Only the first suggestion is used, to prefill the object name, so the array must not be empty.
   */
  final String[] myNameSuggestions;
  /**
   * Stays null until setData runs; createCenterPanel, isObjectNeeded, getCalls and getData all
   * read it without a null check.
   */
  PhpMethodPreprocessedData myMethodData;
  private ParameterTablePanel myParameterInfoPanel;

  public static final String HELP_ID = "refactoring.makeStatic";
  /**
   * One listener is shared by both checkboxes, so each toggle re-evaluates which controls are
   * enabled.
   */
  final ActionListener inputFieldValidator = new ActionListener() {
    @Override
    public void actionPerformed(ActionEvent e) {
      updateControls();
    }
  };

  /**
   * setupUI must run first, because the lines after it use myObjectName and myObjectAsParameterCb,
   * which only it creates. Passing the object is on by default, while the field checkbox starts
   * unselected.
   */
  public PhpMakeStaticDialog(Project project, Method member, String[] nameSuggestions) {
    super(project, true);
    setupUI();
    myMethod = member;
    myProject = project;
    myNameSuggestions = nameSuggestions;
    myObjectName.setText(nameSuggestions[0]);

    myObjectAsParameterCb.setSelected(true);

    setTitle(RefactoringBundle.message("make.0.static", "Method"));
  }

  public static PhpMakeStaticDialog createForm(Method member, PhpMethodPreprocessedData data) {
    PhpMakeStaticDialog form = new PhpMakeStaticDialog(member.getProject(), member, new String[]{"instance"});
    form.setData(data);
    form.init();
    return form;
  }

  /**
   * Checks the name again before running the processor. On an error it shows a message and
   * returns, leaving the dialog open.
   */
  protected void doAction() {
    String message = validateAllInfo();
    if (message != null) {
      CommonRefactoringUtil.showErrorMessage(PhpMoveMemberDelegate.REFACTORING_NAME, message, HELP_ID, myProject);
      return;
    }
    invokeRefactoring(new PhpMakeStaticProcessor(myProject, myMethod, this));
  }

  @Nullable
  protected JComponent createCenterPanel() {

    // The table is built here rather than in the constructor because it reads myMethodData, which
    // is only set after construction.
    myParameterInfoPanel = createParametersPanel();
    myObjectName.getDocument().addDocumentListener(new DocumentAdapter() {
        @Override
        public void textChanged(DocumentEvent event) {
          updateControls();
        }
      });

    myParametersPanel.add(myParameterInfoPanel, BorderLayout.CENTER);
    myObjectAsParameterCb.addActionListener(inputFieldValidator);
    myParametersForFieldCb.addActionListener(inputFieldValidator);
    // Sets the enabled states to match the default checkbox values before the dialog is first
    // shown; myParameterInfoPanel already exists at this point, so it is included.
    updateControls();

    return wholePanel;
  }

  private ParameterTablePanel createParametersPanel() {
    // Pressing Enter inside the parameter table presses the dialog's default button.
    return new ParameterTablePanel(myProject, myMethodData.getParameterInfo()) {
      @Override
      protected void doEnterAction() {
        clickDefaultButton();
      }
    };
  }


  public boolean isPassedByFields() {
    return myParametersForFieldCb.isSelected();
  }

  public boolean isPassedByObject() {
    return myObjectAsParameterCb.isSelected();
  }


  public String getObjectName() {
    return myObjectName.getText();
  }


  /**
   * Returns an empty array when field passing is off. Otherwise it returns only the rows the user
   * ticked, as the table's own info objects.
   */
  public PhpMakeStaticParameterInfo[] getSelectedParameterInfos() {
    List<PhpMakeStaticParameterInfo> infos = new ArrayList<>();
    if (isPassedByFields()) {
      for (PhpMakeStaticParameterInfo it : myParameterInfoPanel.getVariableData()) {
        if (it.myPassAsParameter) {
          infos.add(it);
        }
      }
    }
    return infos.toArray(new PhpMakeStaticParameterInfo[0]);
  }

  @NotNull
  public Method getMethod() {
    // Enforces the @NotNull contract explicitly by throwing instead of returning null.
    final Method myMethod1 = myMethod;
    if (myMethod1 == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/refactoring/makeStatic/PhpMakeStaticDialog", "getMethod"));
    }
    return myMethod1;
  }

  public boolean isObjectNeeded() {
    return myMethodData.isObjectIsNeeded();
  }

  public List<MemberReference> getCalls() {
    return myMethodData.getMethodReferences();
  }

  public PhpMethodPreprocessedData getData() {
    return myMethodData;
  }

  public void setData(PhpMethodPreprocessedData data) {
    myMethodData = data;
  }


  public PhpClass getPhpClass() {
    return myMethod.getContainingClass();
  }

  /**
   * Builds the extra parameters in this order: first the object parameter, with classReferenceText
   * as its default value, and then each selected field parameter. For example, classReferenceText
   * "$this" and a field parameter named "count" give the default "$this->count". The default value
   * is set on the very info objects that getSelectedParameterInfos returns.
   */
  public static List<PhpMakeStaticParameterInfo> getAllParametersList(PhpMakeStaticSettings settings, String classReferenceText) {
    List<PhpMakeStaticParameterInfo> list = new ArrayList<>();
    if (settings.isPassedByObject()) {
      final PhpMakeStaticParameterInfo makeStaticParameterInfo = new PhpMakeStaticParameterInfo(-1, settings.getObjectName(), true);
      makeStaticParameterInfo.setDefaultValue(classReferenceText);
      list.add(makeStaticParameterInfo);
    }
    if (settings.isPassedByFields()) {
      final PhpMakeStaticParameterInfo[] parameterInfos = settings.getSelectedParameterInfos();
      for (PhpMakeStaticParameterInfo it : parameterInfos) {
        it.setDefaultValue(classReferenceText + "->" + it.getName());
        list.add(it);
      }
    }
    return list;
  }


  /**
   * OK is enabled when the object is not passed, or when the trimmed object name is a PHP
   * identifier. The null checks matter because updateControls can run before myParameterInfoPanel
   * has been created in createCenterPanel.
   */
  private void updateControls() {
    if (isPassedByObject()) {
      String classParameterName = getObjectName();
      if (classParameterName == null) {
        setOKActionEnabled(false);
      }
      else {
        setOKActionEnabled(PhpLangUtil.isPhpIdentifier(classParameterName.trim()));
      }
    }
    else {
      setOKActionEnabled(true);
    }
    if (myObjectName != null) {
      myObjectName.setEnabled(isPassedByObject());
    }
    if (myParameterInfoPanel != null) {
      myParameterInfoPanel.setEnabled(isPassedByFields());
    }
  }


  @Nullable
  protected ValidationInfo doValidate() {
    // Turns a validation message into a ValidationInfo so the base dialog can show it inline. Only
    // when there is no message does it defer to the default validation.
    final String message = validateAllInfo();
    if (message != null) return new ValidationInfo(message);
    return super.doValidate();
  }

  /**
   * Holds a single rule: the object name must be a valid parameter name while object passing is
   * on. Callers treat a null result as meaning there is no error.
   */
  private String validateAllInfo() {
    List<String> validationResults = new ArrayList<>();

    String name = myObjectName.getText();
    if (!PhpNameUtil.isValidParameterName(name) && isPassedByObject()) {
      validationResults.add(name + " is invalid identifier");
    }

    return PhpAbstractMemberConflicts.createMessage(validationResults);
  }

  public String getHelpId() {
    return HELP_ID;
  }

  public String getDimensionServiceKey() {
    return DIMENSION_SERVICE_KEY_BASE;
  }

  @Nullable
  public JComponent getPreferredFocusedComponent() {
    return myObjectName;
  }

  // Builds the form's component tree
  private void setupUI() {
    final JPanel panel1 = new JPanel();
    wholePanel = panel1;
    // Four rows in one column: row 0 is the object checkbox, row 1 the signature panel holding the
    // name field, row 2 the field checkbox and row 3 the parameters panel. Only rows 1 and 3 are
    // allowed to grow vertically.
    panel1.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final JPanel panel2 = new JPanel();
    myParametersPanel = panel2;
    panel2.setLayout(new BorderLayout(0, 0));
    panel2.setVisible(true);
    panel2.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithoutIndent");
    panel1.add(panel2, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    panel2.setBorder(IdeBorderFactory.PlainSmallWithoutIndent.createTitledBorder(null , ResourceBundle.getBundle("messages/PhpBundle").getString("PhpExtractMethodDialog.parameters")
                                                                                                                                                      , TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    final JCheckBox checkBox1 = new JCheckBox();
    myParametersForFieldCb = checkBox1;
    // The bundle text may hold an & marker, which loadButtonText turns into the button's mnemonic.
    loadButtonText(checkBox1, ResourceBundle.getBundle("messages/RefactoringBundle").getString("add.parameters.for.fields"));
    panel1.add(checkBox1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JCheckBox checkBox2 = new JCheckBox();
    myObjectAsParameterCb = checkBox2;
    loadButtonText(checkBox2, ResourceBundle.getBundle("messages/RefactoringBundle").getString("add.object.as.a.parameter.with.name"));
    panel1.add(checkBox2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JPanel panel3 = new JPanel();
    mySignaturePanel = panel3;
    panel3.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel1.add(panel3, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    final JTextField textField1 = new JTextField();
    myObjectName = textField1;
    panel3.add(textField1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
  }

  public JComponent getRootComponent() {
    return wholePanel;
  }

  /**
   * Removes each & and makes the character after the first single & the mnemonic, at its index in
   * the stripped text. A doubled && leaves one literal &, and a trailing & is dropped. For
   * example, "Add &object" gives the text "Add object" with mnemonic 'o' at index 4, since four
   * characters were already appended when the & was reached.
   */
  private void loadButtonText(final AbstractButton button, String text) {
    StringBuffer result = new StringBuffer();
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
          mnemonicIndex = result.length();
        }
      }
      result.append(text.charAt(i));
    }
    button.setText(result.toString());
    if (haveMnemonic) {
      button.setMnemonic(mnemonic);
      button.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }
}
