/*
 * A project settings panel that offers three mutually exclusive radio buttons, for phpcbf, PHP CS
 * Fixer or no external formatter, and stores the choice in the project's
 * QualityToolsExternalFormatterConfiguration. reset copies the stored choice into the buttons,
 * apply writes the selected button back, and isModified compares the two; all three derive the
 * choice through getExternalFormatter. Selecting a button, or calling reset, shows or hides the
 * validation panel and clears the error label. It then queues a check of the selected tool's
 * configuration, whose result is written into that label. setupUI must run before any other use,
 * because it creates every component field.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.DynamicBundle;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.components.JBRadioButton;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jetbrains.php.tools.quality.phpCSFixer.PhpCSFixerConfigurableForm;
import com.jetbrains.php.tools.quality.phpCSFixer.PhpCSFixerConfiguration;
import com.jetbrains.php.tools.quality.phpCSFixer.PhpCSFixerProjectConfiguration;
import com.jetbrains.php.tools.quality.phpCSFixer.PhpCSFixerQualityToolType;
import com.jetbrains.php.tools.quality.phpcs.PhpCSConfigurableForm;
import com.jetbrains.php.tools.quality.phpcs.PhpCSConfiguration;
import com.jetbrains.php.tools.quality.phpcs.PhpCSProjectConfiguration;
import com.jetbrains.php.tools.quality.phpcs.PhpCSQualityToolType;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.jetbrains.annotations.NotNull;

class PhpExternalFormatterPanel extends JPanel {
  private final Project myProject;

  /**
   * Root of the component tree built by setupUI; it is also passed to updateValidationLabel
   * together with the error label.
   */
  public JPanel myMainPanel;
  private JRadioButton myPhpCSFixerRadioButton;
  private JRadioButton myPhpCSBfButton;
  private JBRadioButton myNoFormatterButton;
  private JLabel myErrorLabel;
  /**
   * Holds the error label; it is hidden while the no-formatter choice is active.
   */
  private JPanel myValidationPanel;

  private static final Logger LOG = Logger.getInstance(PhpExternalFormatterPanel.class);

  /**
   * setupUI comes first because it assigns the radio button fields that the group and listeners
   * use. The group keeps only one button selected, and only the no-formatter button hides the
   * validation panel.
   */
  PhpExternalFormatterPanel(@NotNull final Project project) {
    myProject = project;
    setupUI();

    ButtonGroup externalFormattersButtonGroup = new ButtonGroup();
    externalFormattersButtonGroup.add(myPhpCSBfButton);
    externalFormattersButtonGroup.add(myPhpCSFixerRadioButton);
    externalFormattersButtonGroup.add(myNoFormatterButton);

    myNoFormatterButton.addActionListener(e -> updateVisibilityAndValidate(false));
    myPhpCSFixerRadioButton.addActionListener(e -> updateVisibilityAndValidate(true));
    myPhpCSBfButton.addActionListener(e -> updateVisibilityAndValidate(true));
  }

  /**
   * Clearing the label first means that a configuration that is null or throws leaves no stale
   * message. Validation is queued with invokeLater rather than run inside the listener or reset
   * call. It still runs when show is false, and its output then lands in the hidden panel.
   */
  private void updateVisibilityAndValidate(boolean show) {
    myValidationPanel.setVisible(show);
    myErrorLabel.setVisible(false);
    myErrorLabel.setText("");
    ApplicationManager.getApplication().invokeLater(() -> validateConfiguration(myProject));
  }

  private void validateConfiguration(@NotNull Project project) {
    try {
      // Only a selected phpcbf button chooses the PHP_CodeSniffer configuration and type; any
      // other state, including no formatter, falls through to PHP CS Fixer.
      QualityToolConfiguration configuration = myPhpCSBfButton.isSelected()
                                               ? PhpCSProjectConfiguration.getInstance(project).findSelectedConfiguration(project)
                                               : PhpCSFixerProjectConfiguration.getInstance(project).findSelectedConfiguration(project);
      QualityToolType type = myPhpCSBfButton.isSelected() ? PhpCSQualityToolType.INSTANCE : PhpCSFixerQualityToolType.INSTANCE;


      // With no configuration selected, the label keeps the empty text set by
      // updateVisibilityAndValidate.
      if (configuration != null) {
        QualityToolConfigurableForm<? extends QualityToolConfiguration>
          form = type instanceof PhpCSQualityToolType
                 ? new PhpCSConfigurableForm<>(project, (PhpCSConfiguration)configuration)
                 : new PhpCSFixerConfigurableForm<>(project, (PhpCSFixerConfiguration)configuration);

        final Pair<Boolean, String> mainValidate = form.validateConfiguration(configuration.getToolPath());
        QualityToolConfigurableForm.updateValidationLabel(mainValidate, myErrorLabel, myMainPanel);

        // For a PHP_CodeSniffer configuration the beautifier path is checked as well. Its result
        // replaces the main one only when it failed with a non-empty message; for example, a valid
        // tool path with a failing beautifier path shows the beautifier's error.
        if (configuration instanceof PhpCSConfiguration) {
          final Pair<Boolean, String> phpcbf = form.validateConfiguration(((PhpCSConfiguration)configuration).getPhpCodeBeautifierPath());
          QualityToolConfigurableForm.updateValidationLabel(!phpcbf.first && !StringUtil.isEmpty(phpcbf.second) ? phpcbf : mainValidate,
                                                            myErrorLabel, myMainPanel);
        }
      }
    }
    catch (QualityToolValidationException e) {
      // A validation exception is only logged, so the label stays cleared.
      LOG.warn(e.getMessage());
    }
  }

  public void apply(@NotNull Project project) {
    QualityToolsExternalFormatterConfiguration.getInstance(project).setExternalFormatter(getExternalFormatter());
  }

  /**
   * The enum constants are compared by identity, which is exact for enum values.
   */
  public boolean isModified(@NotNull Project project) {
    return QualityToolsExternalFormatterConfiguration.getInstance(project).getExternalFormatter() != getExternalFormatter();
  }

  /**
   * The checks run in order: PHP CS Fixer, then phpcbf, then NO. With no button selected, as
   * before the first reset, the result is NO.
   */
  @NotNull
  private QualityToolsExternalFormatterConfiguration.ExternalFormatter getExternalFormatter() {
    return myPhpCSFixerRadioButton.isSelected()
           ? QualityToolsExternalFormatterConfiguration.ExternalFormatter.PHP_CS_FIXER
           : myPhpCSBfButton.isSelected()
             ? QualityToolsExternalFormatterConfiguration.ExternalFormatter.PHP_CBF
             : QualityToolsExternalFormatterConfiguration.ExternalFormatter.NO;
  }

  /**
   * Any stored value other than PHP_CBF or PHP_CS_FIXER selects the no-formatter button.
   * setSelected does not fire the action listeners, so visibility and validation are refreshed
   * explicitly afterwards.
   */
  protected void reset(@NotNull final Project project) {
    final QualityToolsExternalFormatterConfiguration phpCodeStyleSettings = QualityToolsExternalFormatterConfiguration.getInstance(project);
    if (phpCodeStyleSettings.getExternalFormatter() == QualityToolsExternalFormatterConfiguration.ExternalFormatter.PHP_CBF) {
      myPhpCSBfButton.setSelected(true);
    }
    else if (phpCodeStyleSettings.getExternalFormatter() == QualityToolsExternalFormatterConfiguration.ExternalFormatter.PHP_CS_FIXER) {
      myPhpCSFixerRadioButton.setSelected(true);
    }
    else {
      myNoFormatterButton.setSelected(true);
    }
    updateVisibilityAndValidate(!myNoFormatterButton.isSelected());
  }

  /**
   * Builds the form's component tree (GUI designer layout).
   */
  private void setupUI() {
    // mainPanel is a 1x1 grid holding panel1, a 2x2 grid with 10-pixel insets and a minimum size
    // of 600x127. Row 0 of panel1 holds panel2, which spans both columns; panel3 holds the three
    // radio buttons in rows 0 to 2. The validation panel fills rows 1 and 2 of panel2.
    JPanel mainPanel = new JPanel();
    myMainPanel = mainPanel;
    mainPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(2, 2, new Insets(10, 10, 10, 10), -1, -1, false, false));
    panel1.setMinimumSize(new Dimension(600, 127));
    mainPanel.add(panel1,
                  new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                      GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                      null, null, null));
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel1.add(panel2, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL,
                                           GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                           GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JPanel panel3 = new JPanel();
    panel3.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel2.add(panel3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                           GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                           null, null, null));
    final JRadioButton radioButton1 = new JRadioButton();
    myPhpCSBfButton = radioButton1;
    radioButton1.setSelected(false);
    // The bundle texts may carry '&' mnemonic markers, which loadButtonText strips and applies.
    loadButtonText(radioButton1,
                   DynamicBundle.getBundle("messages/PhpBundle", PhpExternalFormatterPanel.class).getString("external.formatter.phpcbf"));
    panel3.add(radioButton1,
               new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                   GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED,
                                   null, null, null));
    final JRadioButton radioButton2 = new JRadioButton();
    myPhpCSFixerRadioButton = radioButton2;
    loadButtonText(radioButton2,
                   DynamicBundle.getBundle("messages/PhpBundle", PhpExternalFormatterPanel.class).getString("external.formatter.phpcsfixer"));
    panel3.add(radioButton2,
               new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                   GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED,
                                   null, null, null));
    final JBRadioButton jBRadioButton1 = new JBRadioButton();
    myNoFormatterButton = jBRadioButton1;
    loadButtonText(jBRadioButton1, DynamicBundle.getBundle("messages/PhpBundle", PhpExternalFormatterPanel.class).getString("no.external.formatter"));
    panel3.add(jBRadioButton1,
               new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                   GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED,
                                   null, null, null));
    final JPanel panel4 = new JPanel();
    myValidationPanel = panel4;
    // The 30-pixel top inset and 30-pixel vertical gap separate the error label from the radio
    // buttons.
    panel4.setLayout(new GridLayoutManager(1, 1, new Insets(30, 0, 0, 0), -1, 30, false, false));
    panel2.add(panel4, new GridConstraints(1, 0, 2, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                           GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                           null, null, null));
    final JLabel label1 = new JLabel();
    myErrorLabel = label1;
    label1.setAlignmentY(1.0f);
    label1.setText("");
    panel4.add(label1,
               new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_SOUTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED,
                                   GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    // The growing spacer in row 1 of panel1 takes the spare height, which keeps the controls at
    // the top.
    final Spacer spacer1 = new Spacer();
    panel1.add(spacer1,
               new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_NONE, 1,
                                   GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
  }

  /** @noinspection ALL */
  public JComponent $$$getRootComponent$$$() {
    return myMainPanel;
  }

  /**
   * Copies the text while dropping each '&'. The first '&' followed by a character other than '&'
   * sets the mnemonic and its index in the stripped text, and "&&" yields one literal '&'. For
   * example, "Php &CS" gives the text "Php CS", the mnemonic 'C' and index 4.
   */
  private void loadButtonText(final AbstractButton component, final String text) {
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        // A trailing '&' ends the loop without appending anything.
        if (i == text.length()) break;
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          mnemonicIndex = result.length();
        }
      }
      result.append(text.charAt(i));
    }
    component.setText(result.toString());
    if (haveMnemonic) {
      component.setMnemonic(mnemonic);
      component.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }
}
