/*
 * Builds the PHP code style settings page: a form of checkboxes and radio buttons beside a live
 * preview of sample PHP code. The constructor builds the form first, then attaches the preview and
 * listeners, so every toggle re-formats the preview. resetImpl copies a settings object into the
 * controls, apply writes the controls back, and isModified compares the two using the same
 * expressions as apply. Each constant-case option (booleans, null) is a checkbox plus an
 * upper/lower radio pair, giving three states that are stored as two boolean flags. Most settings
 * live in PhpCodeStyleSettings; only the line-comment option goes to the common PHP settings.
 */
package com.jetbrains.php.lang.formatter.ui;

import com.intellij.application.options.CodeStyleAbstractPanel;
import com.intellij.lang.Language;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.editor.highlighter.EditorHighlighterFactory;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.jetbrains.annotations.NotNull;

/**
 * All control fields start null and are assigned only inside $$$setupUI$$$, so nothing may touch
 * them before the constructor has called it.
 */
public class PhpCodeStylePanel extends CodeStyleAbstractPanel {
  private JPanel myMainPanel;
  private JCheckBox myIndentCodeBox;
  private JPanel myPreviewPanel;
  private JCheckBox myAlignKeyValuePairsBox;
  private JCheckBox myCaseBooleanCheckBox;
  private JCheckBox myCaseNullCheckBox;
  private JRadioButton myBoolUpperCaseRadioButton;
  private JRadioButton myBoolLowerCaseRadioButton;
  private JRadioButton myNullUpperCaseRadioButton;
  private JRadioButton myNullLowerCaseRadioButton;
  private JCheckBox myReturnBlankLineBox;
  private JCheckBox mySpacesAroundVariableCheckBox;
  private JCheckBox myLineCommentAtFirstCheckBox;
  private JPanel myCodeCommentingPanel;
  private JCheckBox myForceShortArrayStyleCheckBox;
  private JPanel myArrayDeclarationStylePanel;
  private JCheckBox myAddCommaAfterLastElementBox;

  protected PhpCodeStylePanel(CodeStyleSettings settings) {
    super(settings);
    // Must run before installPreviewPanel and the listener wiring, because myPreviewPanel and
    // every control are still null until the form is built.
    $$$setupUI$$$();
    installPreviewPanel(myPreviewPanel);
    // One shared listener for the checkboxes and case radio buttons. Any toggle calls somethingChanged so the
    // preview is formatted again with the new values.
    ItemListener listener = new ItemListener() {
        public void itemStateChanged(final ItemEvent e) {
          somethingChanged();
        }
    };
    myIndentCodeBox.addItemListener(listener);
    myAlignKeyValuePairsBox.addItemListener(listener);
    mySpacesAroundVariableCheckBox.addItemListener(listener);
    myForceShortArrayStyleCheckBox.addItemListener(listener);
    myReturnBlankLineBox.addItemListener(listener);
    myLineCommentAtFirstCheckBox.addItemListener(listener);
    myCaseBooleanCheckBox.addItemListener(listener);
    myCaseNullCheckBox.addItemListener(listener);
    myBoolUpperCaseRadioButton.addItemListener(listener);
    myBoolLowerCaseRadioButton.addItemListener(listener);
    myNullUpperCaseRadioButton.addItemListener(listener);
    myNullLowerCaseRadioButton.addItemListener(listener);

    // Action events fire on user clicks and doClick but not on setSelected, so this logic runs
    // only for direct interaction and never during resetImpl. When the box is ticked and neither
    // radio is selected, clicking Lower case makes lower case the default; that click also fires
    // the item listener, so the preview updates.
    myCaseBooleanCheckBox.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent event) {
        if (myCaseBooleanCheckBox.isSelected()) {
          myBoolLowerCaseRadioButton.setEnabled(true);
          myBoolUpperCaseRadioButton.setEnabled(true);
          if (!myBoolLowerCaseRadioButton.isSelected() && !myBoolUpperCaseRadioButton.isSelected()) {
            // The first time the box is ticked, neither radio has been selected yet, so without
            // this click apply would store both case flags as false even though the box shows as
            // ticked.
            myBoolLowerCaseRadioButton.doClick();
          }
        } else {
          myBoolLowerCaseRadioButton.setEnabled(false);
          myBoolUpperCaseRadioButton.setEnabled(false);
        }
      }
    });
    // Same rules as the boolean handler above, applied to the null-case checkbox and its radio
    // pair.
    myCaseNullCheckBox.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent event) {
        if (myCaseNullCheckBox.isSelected()) {
          myNullLowerCaseRadioButton.setEnabled(true);
          myNullUpperCaseRadioButton.setEnabled(true);
          if (!myNullLowerCaseRadioButton.isSelected() && !myNullUpperCaseRadioButton.isSelected()) {
            myNullLowerCaseRadioButton.doClick();
          }
        } else {
          myNullLowerCaseRadioButton.setEnabled(false);
          myNullUpperCaseRadioButton.setEnabled(false);
        }
      }
    });

    // The groups make each Lower/Upper pair mutually exclusive. Both buttons start unselected, so
    // a group can be empty until something is clicked, which is the case the action listeners
    // handle.
    ButtonGroup boolCaseGroup = new ButtonGroup();
    boolCaseGroup.add(myBoolLowerCaseRadioButton);
    boolCaseGroup.add(myBoolUpperCaseRadioButton);
    ButtonGroup nullCaseGroup = new ButtonGroup();
    nullCaseGroup.add(myNullLowerCaseRadioButton);
    nullCaseGroup.add(myNullUpperCaseRadioButton);

    myAddCommaAfterLastElementBox.addItemListener(listener);
    // These calls replace the titled borders set in $$$setupUI$$$; the array panel's title changes
    // from "Arrays" to the text given here.
    myCodeCommentingPanel.setBorder(IdeBorderFactory.createTitledBorder("Code Commenting"));
    myArrayDeclarationStylePanel.setBorder(IdeBorderFactory.createTitledBorder("Array declaration style"));
  }

  protected int getRightMargin() {
    // Wrap width, in columns, used when the preview text is formatted.
    return 80;
  }

  @Override
  protected EditorHighlighter createHighlighter(final EditorColorsScheme scheme) {
    // The ".php" name lets the factory pick the highlighter by file type. No project is passed,
    // since the preview file belongs to none.
    return EditorHighlighterFactory.getInstance().createEditorHighlighter(new LightVirtualFile("a.php"), scheme, null);
  }

  @NotNull
  protected FileType getFileType() {
    return PhpFileType.INSTANCE;
  }

  /**
   * The sample is deliberately irregular so that most options visibly change it. It has mixed-case
   * True and Null, an old-style multiline array with key-value pairs and no trailing comma,
   * bracket accesses, return statements and uneven indentation.
   */
  protected String getPreviewText() {
    return
            "<?php\n" +
            "\n" +
            "function foo($one=Null, $two = 0, $three = \"String\")\n" +
            "{\n" +
            "    if (True) {\n" +
            "        $x = array(\n" +
            "            0 => \"zero\",\n" +
            "            123 => \"one two three\",\n" +
            "            25 => \"two five\"\n" +
            "        );\n" +
            "    }\n" +
            "    else {\n" +
            "    return 0;\n" +
            "    }\n" +
            " $t = $one[0];\n" +
            " $u = $one['str'];\n" +
            " $v = $one[$x[1]];\n" +
            "    return 1;\n" +
            "}\n" +
            "\n" +
            "?>";

  }

  /**
   * Each case flag is true only when its checkbox and the matching radio are both selected. For
   * example, if the boolean box is ticked and Lower case is chosen, LOWER_CASE_BOOLEAN_CONST
   * becomes true and UPPER_CASE_BOOLEAN_CONST false. An unticked box writes false to both flags,
   * whatever radio is selected.
   */
  public void apply(final CodeStyleSettings settings) {
    final PhpCodeStyleSettings phpCodeStyleSettings = settings.getCustomSettings(PhpCodeStyleSettings.class);
    final CommonCodeStyleSettings phpCommonSettings = settings.getCommonSettings(PhpLanguage.INSTANCE);
    phpCodeStyleSettings.INDENT_CODE_IN_PHP_TAGS = myIndentCodeBox.isSelected();
    phpCodeStyleSettings.ALIGN_KEY_VALUE_PAIRS = myAlignKeyValuePairsBox.isSelected();
    phpCodeStyleSettings.UPPER_CASE_BOOLEAN_CONST = myCaseBooleanCheckBox.isSelected() && myBoolUpperCaseRadioButton.isSelected();
    phpCodeStyleSettings.UPPER_CASE_NULL_CONST = myCaseNullCheckBox.isSelected() && myNullUpperCaseRadioButton.isSelected();
    phpCodeStyleSettings.LOWER_CASE_BOOLEAN_CONST = myCaseBooleanCheckBox.isSelected() && myBoolLowerCaseRadioButton.isSelected();
    phpCodeStyleSettings.LOWER_CASE_NULL_CONST = myCaseNullCheckBox.isSelected() && myNullLowerCaseRadioButton.isSelected();
    phpCodeStyleSettings.BLANK_LINE_BEFORE_RETURN_STATEMENT = myReturnBlankLineBox.isSelected();
    phpCodeStyleSettings.SPACES_AROUND_VAR_WITHIN_BRACKETS = mySpacesAroundVariableCheckBox.isSelected();
    phpCodeStyleSettings.FORCE_SHORT_DECLARATION_ARRAY_STYLE = myForceShortArrayStyleCheckBox.isSelected();
    // This option is stored in the common settings for the PHP language, not in the PHP-specific
    // custom settings, so reading or writing it elsewhere must use that object.
    phpCommonSettings.LINE_COMMENT_AT_FIRST_COLUMN = myLineCommentAtFirstCheckBox.isSelected();
    phpCodeStyleSettings.COMMA_AFTER_LAST_ARRAY_ELEMENT = myAddCommaAfterLastElementBox.isSelected();
  }

  /**
   * Each clause mirrors one assignment in apply, so the page reports a change exactly when apply
   * would write a different value. Any new option must be added here, in apply and in resetImpl
   * together.
   */
  public boolean isModified(final CodeStyleSettings settings) {
    final PhpCodeStyleSettings phpCodeStyleSettings = settings.getCustomSettings(PhpCodeStyleSettings.class);
    final CommonCodeStyleSettings phpCommonSettings = settings.getCommonSettings(PhpLanguage.INSTANCE);
    return (phpCodeStyleSettings.INDENT_CODE_IN_PHP_TAGS != myIndentCodeBox.isSelected()) ||
           (phpCodeStyleSettings.ALIGN_KEY_VALUE_PAIRS != myAlignKeyValuePairsBox.isSelected()) ||
           (phpCodeStyleSettings.UPPER_CASE_BOOLEAN_CONST != (myCaseBooleanCheckBox.isSelected() && myBoolUpperCaseRadioButton.isSelected())) ||
           (phpCodeStyleSettings.UPPER_CASE_NULL_CONST != (myCaseNullCheckBox.isSelected() && myNullUpperCaseRadioButton.isSelected())) ||
           (phpCodeStyleSettings.LOWER_CASE_BOOLEAN_CONST != (myCaseBooleanCheckBox.isSelected() && myBoolLowerCaseRadioButton.isSelected())) ||
           (phpCodeStyleSettings.LOWER_CASE_NULL_CONST != (myCaseNullCheckBox.isSelected() && myNullLowerCaseRadioButton.isSelected())) ||
           (phpCodeStyleSettings.BLANK_LINE_BEFORE_RETURN_STATEMENT != myReturnBlankLineBox.isSelected()) ||
           (phpCodeStyleSettings.SPACES_AROUND_VAR_WITHIN_BRACKETS != mySpacesAroundVariableCheckBox.isSelected()) ||
           (phpCommonSettings.LINE_COMMENT_AT_FIRST_COLUMN != myLineCommentAtFirstCheckBox.isSelected()) ||
           (phpCodeStyleSettings.FORCE_SHORT_DECLARATION_ARRAY_STYLE != myForceShortArrayStyleCheckBox.isSelected()) ||
           (phpCodeStyleSettings.COMMA_AFTER_LAST_ARRAY_ELEMENT != myAddCommaAfterLastElementBox.isSelected());
  }

  public JComponent getPanel() {
    return myMainPanel;
  }

  /**
   * Copies stored settings into the controls. setSelected fires item events, so the preview is
   * reformatted as values load, but it does not fire the case checkboxes' action listeners.
   */
  protected void resetImpl(CodeStyleSettings rootSettings) {
    final PhpCodeStyleSettings phpCodeStyleSettings = rootSettings.getCustomSettings(PhpCodeStyleSettings.class);
    final CommonCodeStyleSettings phpCommonSettings = rootSettings.getCommonSettings(PhpLanguage.INSTANCE);
    myIndentCodeBox.setSelected(phpCodeStyleSettings.INDENT_CODE_IN_PHP_TAGS);
    myAlignKeyValuePairsBox.setSelected(phpCodeStyleSettings.ALIGN_KEY_VALUE_PAIRS);
    mySpacesAroundVariableCheckBox.setSelected(phpCodeStyleSettings.SPACES_AROUND_VAR_WITHIN_BRACKETS);
    myForceShortArrayStyleCheckBox.setSelected(phpCodeStyleSettings.FORCE_SHORT_DECLARATION_ARRAY_STYLE);
    // Provisional values: these two lines reflect only the upper-case flags, and the branches
    // below overwrite them through the enable helpers.
    myCaseBooleanCheckBox.setSelected(phpCodeStyleSettings.UPPER_CASE_BOOLEAN_CONST);
    myCaseNullCheckBox.setSelected(phpCodeStyleSettings.UPPER_CASE_NULL_CONST);
    myReturnBlankLineBox.setSelected(phpCodeStyleSettings.BLANK_LINE_BEFORE_RETURN_STATEMENT);
    // Upper wins if both flags were stored as true. In the else branch the radios keep any earlier
    // selection but are disabled, and apply ignores them because the checkbox is cleared.
    if (phpCodeStyleSettings.UPPER_CASE_BOOLEAN_CONST) {
      enableBooleanCaseRadioButtons(true);
      // doClick selects the radio through its group and fires its item listener, so the preview
      // follows the loaded case.
      myBoolUpperCaseRadioButton.doClick();
    } else if (phpCodeStyleSettings.LOWER_CASE_BOOLEAN_CONST) {
      enableBooleanCaseRadioButtons(true);
      myBoolLowerCaseRadioButton.doClick();
    } else {
      enableBooleanCaseRadioButtons(false);
    }
    if (phpCodeStyleSettings.UPPER_CASE_NULL_CONST) {
      enableNullCaseRadioButtons(true);
      myNullUpperCaseRadioButton.doClick();
    } else if (phpCodeStyleSettings.LOWER_CASE_NULL_CONST) {
      enableNullCaseRadioButtons(true);
      myNullLowerCaseRadioButton.doClick();
    } else {
      enableNullCaseRadioButtons(false);
    }
    myLineCommentAtFirstCheckBox.setSelected(phpCommonSettings.LINE_COMMENT_AT_FIRST_COLUMN);
    myAddCommaAfterLastElementBox.setSelected(phpCodeStyleSettings.COMMA_AFTER_LAST_ARRAY_ELEMENT);
  }

  /**
   * Sets the checkbox and enables or disables the radio pair in one step, without the
   * default-to-lower click that a user tick triggers.
   */
  private void enableBooleanCaseRadioButtons(boolean state) {
    myCaseBooleanCheckBox.setSelected(state);
    myBoolLowerCaseRadioButton.setEnabled(state);
    myBoolUpperCaseRadioButton.setEnabled(state);
  }

  /**
   * Null-case counterpart of the boolean helper above, used only by resetImpl.
   */
  private void enableNullCaseRadioButtons(boolean state) {
    myCaseNullCheckBox.setSelected(state);
    myNullLowerCaseRadioButton.setEnabled(state);
    myNullUpperCaseRadioButton.setEnabled(state);
  }

  public Language getDefaultLanguage() {
    return PhpLanguage.INSTANCE;
  }

  // Builds the form: options column on the left, preview on the right.
  private void $$$setupUI$$$() {
    JPanel mainPanel = new JPanel();
    myMainPanel = mainPanel;
    // Two-by-two grid: options in the top-left cell, preview in the top-right cell, and a spacer
    // in the bottom-right cell to absorb extra space.
    mainPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    mainPanel.add(new Spacer(), new GridConstraints(1, 1, 1, 1, 0, 1, 6, 1, null, null, null));

    JPanel optionsPanel = new JPanel();
    // Ten rows, from the top: indent, boolean checkbox, boolean radios, null checkbox, null
    // radios, blank line, bracket spaces, commenting panel, arrays panel, and a bottom spacer that
    // keeps the rows packed upward.
    optionsPanel.setLayout(new GridLayoutManager(10, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
    mainPanel.add(optionsPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));

    JCheckBox indentCodeBox = new JCheckBox();
    myIndentCodeBox = indentCodeBox;
    indentCodeBox.setText("Indent code in PHP tags");
    optionsPanel.add(indentCodeBox, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));

    JCheckBox caseBooleanCheckBox = new JCheckBox();
    myCaseBooleanCheckBox = caseBooleanCheckBox;
    caseBooleanCheckBox.setText("Convert True/False constants to:");
    optionsPanel.add(caseBooleanCheckBox, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));

    JCheckBox caseNullCheckBox = new JCheckBox();
    myCaseNullCheckBox = caseNullCheckBox;
    caseNullCheckBox.setText("Convert Null constant to:");
    optionsPanel.add(caseNullCheckBox, new GridConstraints(3, 0, 1, 1, 8, 0, 3, 0, null, null, null));

    JPanel boolCasePanel = new JPanel();
    // The left inset of 20 indents the radio pair under its checkbox. Lower case sits in column 0
    // and Upper case in column 1, and the spacer in column 2 takes the remaining width.
    boolCasePanel.setLayout(new GridLayoutManager(1, 3, new Insets(0, 20, 0, 0), -1, -1, false, false));
    optionsPanel.add(boolCasePanel, new GridConstraints(2, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    JRadioButton boolUpperCaseRadioButton = new JRadioButton();
    myBoolUpperCaseRadioButton = boolUpperCaseRadioButton;
    boolUpperCaseRadioButton.setText("Upper case");
    boolCasePanel.add(boolUpperCaseRadioButton, new GridConstraints(0, 1, 1, 1, 8, 0, 3, 0, null, null, null));
    JRadioButton boolLowerCaseRadioButton = new JRadioButton();
    myBoolLowerCaseRadioButton = boolLowerCaseRadioButton;
    boolLowerCaseRadioButton.setText("Lower case");
    boolCasePanel.add(boolLowerCaseRadioButton, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    boolCasePanel.add(new Spacer(), new GridConstraints(0, 2, 1, 1, 0, 1, 6, 1, null, null, null));

    JPanel nullCasePanel = new JPanel();
    // Same indented three-column layout as the boolean radio row, placed in row 4 beneath the null
    // checkbox.
    nullCasePanel.setLayout(new GridLayoutManager(1, 3, new Insets(0, 20, 0, 0), -1, -1, false, false));
    optionsPanel.add(nullCasePanel, new GridConstraints(4, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    JRadioButton nullUpperCaseRadioButton = new JRadioButton();
    myNullUpperCaseRadioButton = nullUpperCaseRadioButton;
    nullUpperCaseRadioButton.setText("Upper case");
    nullCasePanel.add(nullUpperCaseRadioButton, new GridConstraints(0, 1, 1, 1, 8, 0, 3, 0, null, null, null));
    JRadioButton nullLowerCaseRadioButton = new JRadioButton();
    myNullLowerCaseRadioButton = nullLowerCaseRadioButton;
    nullLowerCaseRadioButton.setText("Lower case");
    nullCasePanel.add(nullLowerCaseRadioButton, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    nullCasePanel.add(new Spacer(), new GridConstraints(0, 2, 1, 1, 0, 1, 6, 1, null, null, null));

    JCheckBox returnBlankLineBox = new JCheckBox();
    myReturnBlankLineBox = returnBlankLineBox;
    returnBlankLineBox.setText("Blank line before return statement");
    optionsPanel.add(returnBlankLineBox, new GridConstraints(5, 0, 1, 1, 8, 0, 3, 0, null, null, null));

    JCheckBox spacesAroundVariableCheckBox = new JCheckBox();
    mySpacesAroundVariableCheckBox = spacesAroundVariableCheckBox;
    spacesAroundVariableCheckBox.setText("Spaces around variable/expression in brackets");
    optionsPanel.add(spacesAroundVariableCheckBox, new GridConstraints(6, 0, 1, 1, 8, 0, 3, 0, null, null, null));

    JPanel codeCommentingPanel = new JPanel();
    myCodeCommentingPanel = codeCommentingPanel;
    codeCommentingPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    optionsPanel.add(codeCommentingPanel, new GridConstraints(7, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    // This title is later replaced by the constructor's IdeBorderFactory border.
    codeCommentingPanel.setBorder(BorderFactory.createTitledBorder(null, "Code Commenting", 0, 0, null, null));
    JCheckBox lineCommentAtFirstCheckBox = new JCheckBox();
    myLineCommentAtFirstCheckBox = lineCommentAtFirstCheckBox;
    lineCommentAtFirstCheckBox.setText("Line comment at first column");
    codeCommentingPanel.add(lineCommentAtFirstCheckBox, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));

    optionsPanel.add(new Spacer(), new GridConstraints(9, 0, 1, 1, 0, 2, 1, 6, null, null, null));

    JPanel arrayDeclarationStylePanel = new JPanel();
    myArrayDeclarationStylePanel = arrayDeclarationStylePanel;
    arrayDeclarationStylePanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    optionsPanel.add(arrayDeclarationStylePanel, new GridConstraints(8, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    Font font = arrayDeclarationStylePanel.getFont();
    // The title font is a new Font built from the panel's current name, style and size. This
    // border is also replaced in the constructor.
    arrayDeclarationStylePanel.setBorder(BorderFactory.createTitledBorder(null, "Arrays", 0, 0,
        new Font(font.getName(), font.getStyle(), font.getSize()), null));
    JCheckBox forceShortArrayStyleCheckBox = new JCheckBox();
    myForceShortArrayStyleCheckBox = forceShortArrayStyleCheckBox;
    // Only the starting state; resetImpl sets the real value from the settings.
    forceShortArrayStyleCheckBox.setSelected(false);
    forceShortArrayStyleCheckBox.setText("Force short declaration style");
    // Spans both columns of the arrays panel's grid, while the two checkboxes below use only
    // column 0.
    arrayDeclarationStylePanel.add(forceShortArrayStyleCheckBox, new GridConstraints(0, 0, 1, 2, 8, 0, 3, 0, null, null, null));
    JCheckBox alignKeyValuePairsBox = new JCheckBox();
    myAlignKeyValuePairsBox = alignKeyValuePairsBox;
    alignKeyValuePairsBox.setText("Align key-value pairs");
    arrayDeclarationStylePanel.add(alignKeyValuePairsBox, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    JCheckBox addCommaAfterLastElementBox = new JCheckBox();
    myAddCommaAfterLastElementBox = addCommaAfterLastElementBox;
    addCommaAfterLastElementBox.setText("Add a comma after last element in multiline array");
    arrayDeclarationStylePanel.add(addCommaAfterLastElementBox, new GridConstraints(2, 0, 1, 1, 8, 0, 3, 0, null, null, null));

    JPanel previewPanel = new JPanel();
    myPreviewPanel = previewPanel;
    previewPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    // Preferred height of 150 with width left unset (-1). installPreviewPanel later puts the
    // editor preview into this panel.
    mainPanel.add(previewPanel, new GridConstraints(0, 1, 1, 1, 0, 3, 3, 3, new Dimension(-1, 150), null, null));
  }

  /**
   * Returns the same root panel as getPanel.
   */
  public JComponent $$$getRootComponent$$$() {
    return myMainPanel;
  }
}
