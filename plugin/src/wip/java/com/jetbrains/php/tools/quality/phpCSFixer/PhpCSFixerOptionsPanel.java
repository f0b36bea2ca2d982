package com.jetbrains.php.tools.quality.phpCSFixer;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.tools.quality.QualityToolsOptionsPanel;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The project's PHP CS Fixer options: the rule set (or "Custom" with a config file), and whether risky rules may run.
 */
public class PhpCSFixerOptionsPanel extends QualityToolsOptionsPanel {
  private static final String[] RULE_SETS = {"PSR1", "PSR2", "PSR12", "PER-CS", "Symfony", "PhpCsFixer", "DoctrineAnnotation"};

  private final JPanel myPanel = new JPanel();
  private final ComboBox<String> myStandardCombo = new ComboBox<>();
  private final JTextField myRulesetPathField = new JTextField();
  private final JCheckBox myAllowRiskyCheckBox = new JCheckBox("Allow risky rules");

  public PhpCSFixerOptionsPanel(@NotNull Project project, @NotNull Runnable validate) {
    super(project, validate, PhpCSFixerQualityToolType.INSTANCE);
    for (String standard : getInstalledStandards(project, null, myPanel)) {
      myStandardCombo.addItem(standard);
    }
    myStandardCombo.addItem("Custom");
    myPanel.setLayout(new BoxLayout(myPanel, BoxLayout.Y_AXIS));
    myPanel.add(myStandardCombo);
    myPanel.add(myRulesetPathField);
    myPanel.add(myAllowRiskyCheckBox);
  }

  /** The rule sets PHP CS Fixer brings along, by name without the leading "@". */
  public static String @NotNull [] getInstalledStandards(@NotNull Project project,
                                                         @Nullable PhpCSFixerConfiguration configuration,
                                                         @Nullable JComponent parent) {
    return RULE_SETS.clone();
  }

  @Override
  public JPanel getOptionsPanel() {
    return myPanel;
  }

  @Override
  public boolean isModified() {
    PhpCSFixerOptionsConfiguration configuration = PhpCSFixerOptionsConfiguration.getInstance(myProject);
    return !StringUtil.equals((String)myStandardCombo.getSelectedItem(), configuration.getCodingStandard()) ||
           !StringUtil.equals(myRulesetPathField.getText(), configuration.getRulesetPath()) ||
           myAllowRiskyCheckBox.isSelected() != configuration.isAllowRiskyRules();
  }

  @Override
  public void apply() {
    PhpCSFixerOptionsConfiguration configuration = PhpCSFixerOptionsConfiguration.getInstance(myProject);
    configuration.setCodingStandard((String)myStandardCombo.getSelectedItem());
    configuration.setRulesetPath(myRulesetPathField.getText());
    configuration.setAllowRiskyRules(myAllowRiskyCheckBox.isSelected());
    myValidate.run();
  }

  @Override
  public void reset() {
    PhpCSFixerOptionsConfiguration configuration = PhpCSFixerOptionsConfiguration.getInstance(myProject);
    myStandardCombo.setSelectedItem(configuration.getCodingStandard());
    myRulesetPathField.setText(configuration.getRulesetPath());
    myAllowRiskyCheckBox.setSelected(configuration.isAllowRiskyRules());
  }
}
