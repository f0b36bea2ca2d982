package com.jetbrains.php.refactoring.introduce.introduceConstant;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseDialog;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBasePresenter;

import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpIntroduceConstantDialog extends PhpIntroduceBaseDialog implements PhpIntroduceConstantDisplay {
  private JPanel myCenterPanel;
  private JPanel myFileScopePanel;
  private JRadioButton myDefineRadioButton;
  private JRadioButton myConstRadioButton;
  private JPanel myVisibilityPanel;
  private JRadioButton myPublicRadioButton;
  private JRadioButton myProtectedRadioButton;
  private JRadioButton myPrivateRadioButton;
  private JRadioButton myDefaultRadioButton;
  private @Nullable PsiElement myScope;
  private ActionListener myVisibilityChangedListener;
  private boolean myAllOccurrencesByDefault = true;


  public PhpIntroduceConstantDialog(Project project) {
    super(project);
    setupUI();
    myFileScopePanel.setVisible(false);
    myVisibilityPanel.setVisible(false);
  }

  @Override
  protected String getHelpId() {
    return "refactoring.introduceConstant";
  }

  @Override
  public String getTitle() {
    return PhpBundle.message("refactoring.extract.constant.name");
  }

  @NotNull
  @Override
  protected JPanel createCenterPanel() {
    return myCenterPanel;
  }

  @Override
  protected boolean isReplaceAllOccurrencesByDefault() {
    return myAllOccurrencesByDefault;
  }

  @Override
  public void setAllOccurrencesByDefault(boolean allOccurrences) {
    myAllOccurrencesByDefault = allOccurrences;
  }

  @Override
  public void setAccess(@Nullable PhpModifier.Access access) {
    (access == PhpModifier.Access.PUBLIC ? myPublicRadioButton : access == PhpModifier.Access.PROTECTED ? myProtectedRadioButton
     : access == PhpModifier.Access.PRIVATE ? myPrivateRadioButton : myDefaultRadioButton).setSelected(true);
  }

  @Override
  public void setData(int expressionOccurrences, @NotNull String[] suggestedNames, @NotNull PhpIntroduceBasePresenter.DisplayHandler handler, @Nullable PsiElement scope, boolean allowConstSyntax) {
    myScope = scope;
    super.setData(expressionOccurrences, suggestedNames, handler);

    if (scope instanceof PhpFile) {
      myFileScopePanel.setVisible(true);
      if (allowConstSyntax) {
        myConstRadioButton.setSelected(true);
      }
      else {
        myConstRadioButton.setEnabled(false);
        myDefineRadioButton.setSelected(true);
      }
    }
    else if (scope instanceof PhpClass) {
      final PhpLanguageLevel langLevel = PhpProjectConfigurationFacade.getInstance(myProject).getLanguageLevel();
      if (langLevel.hasFeature(PhpLanguageFeature.CLASS_CONSTANT_VISIBILITY)) {
        myVisibilityPanel.setVisible(true);
        myDefaultRadioButton.setSelected(true);
        PhpClass phpClass = ObjectUtils.tryCast(scope, PhpClass.class);
        if (phpClass.isInterface()) {
          myPrivateRadioButton.setVisible(false);
          myProtectedRadioButton.setVisible(false);
        }
      }
    }

    init();
  }

  @Nullable
  @Override
  public PsiElement getScope() {
    return myScope;
  }

  @Nullable
  @Override
  public PhpModifier.Access getAccess() {
    if (myPublicRadioButton.isSelected()) return PhpModifier.Access.PUBLIC;
    if (myProtectedRadioButton.isSelected()) return PhpModifier.Access.PROTECTED;
    if (myPrivateRadioButton.isSelected()) return PhpModifier.Access.PRIVATE;
    return null;
  }

  @Override
  public boolean isDefineSyntax() {
    return myDefineRadioButton.isSelected();
  }

  @Override
  protected void init() {
    super.init();
    myVisibilityChangedListener = e -> scheduleValidation();
    myPublicRadioButton.addActionListener(myVisibilityChangedListener);
    myProtectedRadioButton.addActionListener(myVisibilityChangedListener);
    myPrivateRadioButton.addActionListener(myVisibilityChangedListener);
    myDefaultRadioButton.addActionListener(myVisibilityChangedListener);
  }

  @Override
  protected void dispose() {
    super.dispose();
    myPublicRadioButton.removeActionListener(myVisibilityChangedListener);
    myProtectedRadioButton.removeActionListener(myVisibilityChangedListener);
    myPrivateRadioButton.removeActionListener(myVisibilityChangedListener);
    myDefaultRadioButton.removeActionListener(myVisibilityChangedListener);
  }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void setupUI() {
          myCenterPanel = new JPanel();
          myCenterPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
          myFileScopePanel = new JPanel();
          myFileScopePanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
          myFileScopePanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
          myCenterPanel.add(myFileScopePanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
          myFileScopePanel.setBorder(IdeBorderFactory.PlainSmallWithIndent.createTitledBorder(null, "Constant syntax", 0, 0, null, null));
          myDefineRadioButton = new JRadioButton();
          myDefineRadioButton.setText("define");
          myDefineRadioButton.setMnemonic('D');
          myDefineRadioButton.setDisplayedMnemonicIndex(0);
          myFileScopePanel.add(myDefineRadioButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
          myConstRadioButton = new JRadioButton();
          myConstRadioButton.setText("const");
          myConstRadioButton.setMnemonic('C');
          myConstRadioButton.setDisplayedMnemonicIndex(0);
          myFileScopePanel.add(myConstRadioButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
          final Spacer spacer1 = new Spacer();
          myCenterPanel.add(spacer1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
          myVisibilityPanel = new JPanel();
          myVisibilityPanel.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
          myVisibilityPanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
          myCenterPanel.add(myVisibilityPanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
          myVisibilityPanel.setBorder(IdeBorderFactory.PlainSmallWithIndent.createTitledBorder(null, "Visibility", 0, 0, null, null));
          myPublicRadioButton = new JRadioButton();
          myPublicRadioButton.setText("public");
          myPublicRadioButton.setMnemonic('U');
          myPublicRadioButton.setDisplayedMnemonicIndex(1);
          myVisibilityPanel.add(myPublicRadioButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
          myProtectedRadioButton = new JRadioButton();
          myProtectedRadioButton.setText("protected");
          myProtectedRadioButton.setMnemonic('O');
          myProtectedRadioButton.setDisplayedMnemonicIndex(2);
          myVisibilityPanel.add(myProtectedRadioButton, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
          myPrivateRadioButton = new JRadioButton();
          myPrivateRadioButton.setText("private");
          myPrivateRadioButton.setMnemonic('I');
          myPrivateRadioButton.setDisplayedMnemonicIndex(2);
          myVisibilityPanel.add(myPrivateRadioButton, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
          myDefaultRadioButton = new JRadioButton();
          myDefaultRadioButton.setText("default");
          myDefaultRadioButton.setMnemonic('F');
          myDefaultRadioButton.setDisplayedMnemonicIndex(2);
          myVisibilityPanel.add(myDefaultRadioButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
          final ButtonGroup buttonGroup;
          buttonGroup = new ButtonGroup();
          buttonGroup.add(myDefineRadioButton);
          buttonGroup.add(myDefineRadioButton);
          buttonGroup.add(myConstRadioButton);
          final ButtonGroup buttonGroup1;
          buttonGroup1 = new ButtonGroup();
          buttonGroup1.add(myPublicRadioButton);
          buttonGroup1.add(myPublicRadioButton);
          buttonGroup1.add(myProtectedRadioButton);
          buttonGroup1.add(myPrivateRadioButton);
          buttonGroup1.add(myDefaultRadioButton);
      }

    /**
     * @noinspection ALL
     */
    public JComponent getRootComponent() { return myCenterPanel; }
}
