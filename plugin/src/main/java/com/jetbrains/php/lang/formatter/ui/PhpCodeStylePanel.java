/*
 * Builds and drives the PHP code style settings page: a Swing form laid out in code, with a live
 * preview of sample PHP beside it. resetImpl copies values from PhpCodeStyleSettings into the
 * controls, apply writes the controls back, and isModified compares the two field by field, so all
 * three must cover the same settings. Three options (boolean case, null case and else-if style)
 * use a checkbox that enables a pair of radio buttons, and the pair's choice only counts while its
 * checkbox is selected. The constructor must run setupUI first, because every component field
 * stays null until then; only after that can it install the preview and attach listeners.
 */
package com.jetbrains.php.lang.formatter.ui;

import com.intellij.application.options.CodeStyleAbstractPanel;
import com.intellij.application.options.codeStyle.CommenterForm;
import com.intellij.lang.Language;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.editor.highlighter.EditorHighlighterFactory;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.refactoring.PhpNameStyle;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.jetbrains.annotations.NotNull;

public class PhpCodeStylePanel extends CodeStyleAbstractPanel {
  /**
   * Root of the form, returned by both getPanel and getRootComponent; like every component field
   * here it is assigned in setupUI, not at declaration.
   */
  private JPanel myMainPanel;
  private JCheckBox myIndentCodeBox;
  private JPanel myPreviewPanel;
  private JCheckBox myAlignKeyValuePairsBox;
  /**
   * Gates the boolean upper/lower radio pair: while it is cleared, apply stores false for both
   * boolean case flags, whichever radio is selected.
   */
  private JCheckBox myCaseBooleanCheckBox;
  private JCheckBox myCaseNullCheckBox;
  private JRadioButton myBoolUpperCaseRadioButton;
  private JRadioButton myBoolLowerCaseRadioButton;
  private JRadioButton myNullUpperCaseRadioButton;
  private JRadioButton myNullLowerCaseRadioButton;
  /**
   * Gates the separate/combine radio pair; while it is cleared, getElseIfStyle yields AS_IS.
   */
  private JCheckBox myElseIfStyleCheckBox;
  private JRadioButton mySeparateElseIfRadioButton;
  private JRadioButton myCombineElseIfRadioButton;
  private JCheckBox myReturnBlankLineBox;
  private JCheckBox mySpacesAroundVariableCheckBox;
  private JPanel myCodeCommentingPanel;
  /**
   * Built in createUIComponents; it resets, applies and checks its own commenting options against
   * the same CodeStyleSettings object the rest of this panel uses.
   */
  private CommenterForm myCommenterForm;
  private JCheckBox myForceShortArrayStyleCheckBox;
  private JPanel myArrayDeclarationStylePanel;
  private JCheckBox myAddCommaAfterLastElementBox;
  private JPanel myVariableNamingStylePanel;
  private JRadioButton myMixedRadioButton;
  private JRadioButton myCamelCaseRadioButton;
  private JRadioButton mySnakeCaseRadioButton;


  /**
   * Builds the form, attaches the preview, then wires listeners and button groups; the order
   * matters because every field used below is assigned inside setupUI.
   */
  protected PhpCodeStylePanel(CodeStyleSettings settings) {
    super(settings);


    setupUI();

    // myPreviewPanel is only non-null here because setupUI has just created it.
    installPreviewPanel(myPreviewPanel);

    // A single shared listener refreshes the preview whenever any of the checkboxes or case radio
    // buttons it is attached to changes state.
    final ItemListener listener = new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        somethingChanged();
      }
    };

    myIndentCodeBox.addItemListener(listener);
    myAlignKeyValuePairsBox.addItemListener(listener);
    mySpacesAroundVariableCheckBox.addItemListener(listener);
    myForceShortArrayStyleCheckBox.addItemListener(listener);
    myReturnBlankLineBox.addItemListener(listener);
    myCaseBooleanCheckBox.addItemListener(listener);
    myCaseNullCheckBox.addItemListener(listener);
    myBoolUpperCaseRadioButton.addItemListener(listener);
    myBoolLowerCaseRadioButton.addItemListener(listener);
    myNullUpperCaseRadioButton.addItemListener(listener);
    myNullLowerCaseRadioButton.addItemListener(listener);

    // An ActionListener, unlike the shared ItemListener, fires only on a user press or doClick,
    // not on setSelected; that is why resetImpl sets the radio enablement itself through
    // enableBooleanCaseRadioButtons.
    myCaseBooleanCheckBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        if (myCaseBooleanCheckBox.isSelected()) {
          myBoolLowerCaseRadioButton.setEnabled(true);
          myBoolUpperCaseRadioButton.setEnabled(true);
        }
        else {
          myBoolLowerCaseRadioButton.setEnabled(false);
          myBoolUpperCaseRadioButton.setEnabled(false);
        }
      }
    });

    myCaseNullCheckBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        if (myCaseNullCheckBox.isSelected()) {
          myNullLowerCaseRadioButton.setEnabled(true);
          myNullUpperCaseRadioButton.setEnabled(true);
        }
        else {
          myNullLowerCaseRadioButton.setEnabled(false);
          myNullUpperCaseRadioButton.setEnabled(false);
        }
      }
    });

    // Grouping makes each pair mutually exclusive, so selecting upper clears lower and the
    // reverse; setupUI already left the lower button of each pair selected, so each group starts
    // with one choice.
    final ButtonGroup boolCaseGroup = new ButtonGroup();
    boolCaseGroup.add(myBoolLowerCaseRadioButton);
    boolCaseGroup.add(myBoolUpperCaseRadioButton);

    final ButtonGroup nullCaseGroup = new ButtonGroup();
    nullCaseGroup.add(myNullLowerCaseRadioButton);
    nullCaseGroup.add(myNullUpperCaseRadioButton);

    // Same enable/disable rule as the two case checkboxes, written as a lambda; programmatic
    // changes go through enableElseIfStyleRadioButtons instead.
    myElseIfStyleCheckBox.addActionListener(event -> {
      if (myElseIfStyleCheckBox.isSelected()) {
        mySeparateElseIfRadioButton.setEnabled(true);
        myCombineElseIfRadioButton.setEnabled(true);
      }
      else {
        mySeparateElseIfRadioButton.setEnabled(false);
        myCombineElseIfRadioButton.setEnabled(false);
      }
    });

    final ButtonGroup elseIfStyleGroup = new ButtonGroup();
    elseIfStyleGroup.add(mySeparateElseIfRadioButton);
    elseIfStyleGroup.add(myCombineElseIfRadioButton);

    myAddCommaAfterLastElementBox.addItemListener(listener);

    // Replaces the titled border setupUI already put on this panel with one from IdeBorderFactory,
    // using the same message key.
    myArrayDeclarationStylePanel.setBorder(IdeBorderFactory.createTitledBorder(PhpBundle.message("array.declaration.style")));

    // Three-way group for the naming style, read back by getVariableNamingStyle; setupUI leaves
    // mixed selected, and the border below replaces the one setupUI set, as for the array panel.
    final ButtonGroup variableNamingStyleButtonGroup = new ButtonGroup();
    variableNamingStyleButtonGroup.add(myMixedRadioButton);
    variableNamingStyleButtonGroup.add(myCamelCaseRadioButton);
    variableNamingStyleButtonGroup.add(mySnakeCaseRadioButton);
    myVariableNamingStylePanel.setBorder(IdeBorderFactory.createTitledBorder(PhpBundle.message("variable.naming.style.panel")));

  }

  /**
   * A fixed right margin handed to the base panel; it is not read from any setting.
   */
  protected int getRightMargin() {
    return 80;
  }

  @NotNull
  protected FileType getFileType() {
    return PhpFileType.INSTANCE;
  }

  /**
   * The in-memory file exists only to hand the factory a .php file so it picks the PHP highlighter
   * for the preview.
   */
  protected EditorHighlighter createHighlighter(EditorColorsScheme scheme) {
    return EditorHighlighterFactory.getInstance().createEditorHighlighter(new LightVirtualFile("a.php"), scheme, null);
  }

  /**
   * The sample is chosen to exercise the options: mixed-case Null, True and False for constant
   * case, both elseif and else if for the else-if style, a multiline keyed array(...) for
   * alignment, short-array and trailing-comma options, bracket accesses like $one[0] for inner
   * spacing, and return statements for the blank-line option.
   */
  protected String getPreviewText() {
    return "<?php\n"
           + "\n"
           + "function foo($one=Null, $two = 0, $three = \"String\")\n"
           + "{\n"
           + "    if (True) {\n"
           + "        $x = array(\n"
           + "            0 => \"zero\",\n"
           + "            123 => \"one two three\",\n"
           + "            25 => \"two five\"\n"
           + "        );\n"
           + "    }\n"
           + "    elseif(Null) {\n"
           + "        echo Null;"
           + "    }\n"
           + "    else if (False) {\n"
           + "        return 0;\n"
           + "    }\n"
           + " $t = $one[0];\n"
           + " $u = $one['str'];\n"
           + " $v = $one[$x[1]];\n"
           + "    return 1;\n"
           + "}\n"
           + "\n"
           + "?>";
  }

  public void apply(CodeStyleSettings settings) {
    // Fields are written directly on the PHP-specific settings object held by settings; isModified
    // must compare exactly the fields set here.
    PhpCodeStyleSettings phpCodeStyleSettings = settings.getCustomSettings(PhpCodeStyleSettings.class);

    phpCodeStyleSettings.INDENT_CODE_IN_PHP_TAGS = myIndentCodeBox.isSelected();
    phpCodeStyleSettings.ALIGN_KEY_VALUE_PAIRS = myAlignKeyValuePairsBox.isSelected();

    // Each case flag is true only when its checkbox is on and the matching radio is chosen, and
    // the group allows only one radio, so at most one of upper and lower is set per constant kind.
    // Example: boolean checkbox on with lower selected gives UPPER_CASE_BOOLEAN_CONST false and
    // LOWER_CASE_BOOLEAN_CONST true; checkbox off gives both false.
    phpCodeStyleSettings.UPPER_CASE_BOOLEAN_CONST = myCaseBooleanCheckBox.isSelected() && myBoolUpperCaseRadioButton.isSelected();
    phpCodeStyleSettings.UPPER_CASE_NULL_CONST = myCaseNullCheckBox.isSelected() && myNullUpperCaseRadioButton.isSelected();

    phpCodeStyleSettings.LOWER_CASE_BOOLEAN_CONST = myCaseBooleanCheckBox.isSelected() && myBoolLowerCaseRadioButton.isSelected();
    phpCodeStyleSettings.LOWER_CASE_NULL_CONST = myCaseNullCheckBox.isSelected() && myNullLowerCaseRadioButton.isSelected();

    phpCodeStyleSettings.ELSE_IF_STYLE = getElseIfStyle();

    phpCodeStyleSettings.BLANK_LINE_BEFORE_RETURN_STATEMENT = myReturnBlankLineBox.isSelected();

    phpCodeStyleSettings.SPACES_AROUND_VAR_WITHIN_BRACKETS = mySpacesAroundVariableCheckBox.isSelected();

    phpCodeStyleSettings.FORCE_SHORT_DECLARATION_ARRAY_STYLE = myForceShortArrayStyleCheckBox.isSelected();
    phpCodeStyleSettings.COMMA_AFTER_LAST_ARRAY_ELEMENT = myAddCommaAfterLastElementBox.isSelected();

    phpCodeStyleSettings.VARIABLE_NAMING_STYLE = getVariableNamingStyle();

    // The commenter form writes its part into the whole settings object, not just the PHP custom
    // part.
    myCommenterForm.apply(settings);
  }

  /**
   * Recomputes each value exactly as apply derives it and compares it with the stored one,
   * stopping at the first mismatch; the commenter form is asked last. Example: stored
   * UPPER_CASE_NULL_CONST true but the null checkbox cleared makes the derived value false, so a
   * change is reported. A field that apply writes but this method skips would never count as
   * changed.
   */
  public boolean isModified(CodeStyleSettings settings) {
    PhpCodeStyleSettings phpCodeStyleSettings = settings.getCustomSettings(PhpCodeStyleSettings.class);

    return !(phpCodeStyleSettings.INDENT_CODE_IN_PHP_TAGS == myIndentCodeBox.isSelected())
           || !(phpCodeStyleSettings.ALIGN_KEY_VALUE_PAIRS == myAlignKeyValuePairsBox.isSelected())
           || (phpCodeStyleSettings.UPPER_CASE_BOOLEAN_CONST
               !=
               (myCaseBooleanCheckBox.isSelected() && myBoolUpperCaseRadioButton.isSelected()))
           || (phpCodeStyleSettings.UPPER_CASE_NULL_CONST
               !=
               (myCaseNullCheckBox.isSelected() && myNullUpperCaseRadioButton.isSelected()))
           || (phpCodeStyleSettings.LOWER_CASE_BOOLEAN_CONST
               !=
               (myCaseBooleanCheckBox.isSelected() && myBoolLowerCaseRadioButton.isSelected()))
           || (phpCodeStyleSettings.LOWER_CASE_NULL_CONST
               !=
               (myCaseNullCheckBox.isSelected() && myNullLowerCaseRadioButton.isSelected()))
           || !(phpCodeStyleSettings.ELSE_IF_STYLE == getElseIfStyle())
           || !(phpCodeStyleSettings.BLANK_LINE_BEFORE_RETURN_STATEMENT == myReturnBlankLineBox.isSelected())
           || !(phpCodeStyleSettings.SPACES_AROUND_VAR_WITHIN_BRACKETS == mySpacesAroundVariableCheckBox.isSelected())
           || !(phpCodeStyleSettings.FORCE_SHORT_DECLARATION_ARRAY_STYLE == myForceShortArrayStyleCheckBox.isSelected())
           || !(phpCodeStyleSettings.COMMA_AFTER_LAST_ARRAY_ELEMENT == myAddCommaAfterLastElementBox.isSelected())
           || !(phpCodeStyleSettings.VARIABLE_NAMING_STYLE == getVariableNamingStyle())
           || myCommenterForm.isModified(settings);
  }

  /**
   * SEPARATE or COMBINE are returned only while the checkbox is selected; otherwise, or if neither
   * radio were selected, the result is AS_IS.
   */
  @NotNull
  private PhpCodeStyleSettings.ElseIfStyle getElseIfStyle() {
    if (myElseIfStyleCheckBox.isSelected() && mySeparateElseIfRadioButton.isSelected()) {
      return PhpCodeStyleSettings.ElseIfStyle.SEPARATE;
    }
    else if (myElseIfStyleCheckBox.isSelected() && myCombineElseIfRadioButton.isSelected()) {
      return PhpCodeStyleSettings.ElseIfStyle.COMBINE;
    }
    return PhpCodeStyleSettings.ElseIfStyle.AS_IS;
  }

  /**
   * Camel case is tested first, then snake case; anything else, including no selection at all,
   * maps to MIXED.
   */
  @NotNull
  private PhpNameStyle.Style getVariableNamingStyle() {
    return myCamelCaseRadioButton.isSelected() ? PhpNameStyle.Style.CAMEL_CASE :
           (mySnakeCaseRadioButton.isSelected() ? PhpNameStyle.Style.SNAKE_CASE : PhpNameStyle.Style.MIXED);
  }

  public JComponent getPanel() {
    return myMainPanel;
  }

  /**
   * The inverse of apply: every control is set from the stored values. Case flags are tested upper
   * first, so if both upper and lower were stored true, the upper button wins.
   */
  protected void resetImpl(CodeStyleSettings settings) {
    PhpCodeStyleSettings phpCodeStyleSettings = settings.getCustomSettings(PhpCodeStyleSettings.class);
    settings.getCommonSettings(PhpLanguage.INSTANCE);

    myIndentCodeBox.setSelected(phpCodeStyleSettings.INDENT_CODE_IN_PHP_TAGS);

    myAlignKeyValuePairsBox.setSelected(phpCodeStyleSettings.ALIGN_KEY_VALUE_PAIRS);

    mySpacesAroundVariableCheckBox.setSelected(phpCodeStyleSettings.SPACES_AROUND_VAR_WITHIN_BRACKETS);

    myForceShortArrayStyleCheckBox.setSelected(phpCodeStyleSettings.FORCE_SHORT_DECLARATION_ARRAY_STYLE);

    myReturnBlankLineBox.setSelected(phpCodeStyleSettings.BLANK_LINE_BEFORE_RETURN_STATEMENT);

    // The helper sets the checkbox and the enablement together because setSelected on a checkbox
    // fires no ActionEvent, so the constructor's listener would not update the radios. Enabling
    // comes before doClick because a disabled button's model ignores the simulated press and
    // nothing would be selected.
    if (phpCodeStyleSettings.UPPER_CASE_BOOLEAN_CONST) {
      enableBooleanCaseRadioButtons(true);
      myBoolUpperCaseRadioButton.doClick();
    }
    else if (phpCodeStyleSettings.LOWER_CASE_BOOLEAN_CONST) {
      enableBooleanCaseRadioButtons(true);
      myBoolLowerCaseRadioButton.doClick();
    }
    else {
      // With neither flag stored, the checkbox is cleared and the radios disabled; their old
      // selection stays, but apply ignores it while the checkbox is off.
      enableBooleanCaseRadioButtons(false);
    }

    if (phpCodeStyleSettings.UPPER_CASE_NULL_CONST) {
      enableNullCaseRadioButtons(true);
      myNullUpperCaseRadioButton.doClick();
    }
    else if (phpCodeStyleSettings.LOWER_CASE_NULL_CONST) {
      enableNullCaseRadioButtons(true);
      myNullLowerCaseRadioButton.doClick();
    }
    else {
      enableNullCaseRadioButtons(false);
    }

    // Same pattern for the else-if enum; AS_IS or any other value clears the checkbox and disables
    // the pair.
    if (phpCodeStyleSettings.ELSE_IF_STYLE == PhpCodeStyleSettings.ElseIfStyle.SEPARATE) {
      enableElseIfStyleRadioButtons(true);
      mySeparateElseIfRadioButton.doClick();
    }
    else if (phpCodeStyleSettings.ELSE_IF_STYLE == PhpCodeStyleSettings.ElseIfStyle.COMBINE) {
      enableElseIfStyleRadioButtons(true);
      myCombineElseIfRadioButton.doClick();
    }
    else {
      enableElseIfStyleRadioButtons(false);
    }

    myAddCommaAfterLastElementBox.setSelected(phpCodeStyleSettings.COMMA_AFTER_LAST_ARRAY_ELEMENT);

    // For the three known styles exactly one of these calls passes true, and selecting that button
    // also clears the others through the button group.
    myMixedRadioButton.setSelected(phpCodeStyleSettings.VARIABLE_NAMING_STYLE == PhpNameStyle.Style.MIXED);
    myCamelCaseRadioButton.setSelected(phpCodeStyleSettings.VARIABLE_NAMING_STYLE == PhpNameStyle.Style.CAMEL_CASE);
    mySnakeCaseRadioButton.setSelected(phpCodeStyleSettings.VARIABLE_NAMING_STYLE == PhpNameStyle.Style.SNAKE_CASE);

    myCommenterForm.reset(settings);
  }

  /**
   * Keeps a checkbox and its radio enablement in step for programmatic changes; setSelected here
   * fires the checkbox's ItemEvent, which reaches the shared listener, but not its ActionEvent.
   */
  private void enableBooleanCaseRadioButtons(final boolean state) {
    myCaseBooleanCheckBox.setSelected(state);
    myBoolLowerCaseRadioButton.setEnabled(state);
    myBoolUpperCaseRadioButton.setEnabled(state);
  }

  /**
   * Null-constant counterpart of enableBooleanCaseRadioButtons, used by resetImpl.
   */
  private void enableNullCaseRadioButtons(final boolean state) {
    myCaseNullCheckBox.setSelected(state);
    myNullLowerCaseRadioButton.setEnabled(state);
    myNullUpperCaseRadioButton.setEnabled(state);
  }

  /**
   * Else-if counterpart of the two helpers above, used by resetImpl.
   */
  private void enableElseIfStyleRadioButtons(final boolean state) {
    myElseIfStyleCheckBox.setSelected(state);
    mySeparateElseIfRadioButton.setEnabled(state);
    myCombineElseIfRadioButton.setEnabled(state);
  }

  @Override
  public Language getDefaultLanguage() {
    return PhpLanguage.INSTANCE;
  }

  /**
   * Must run before any layout so that myCodeCommentingPanel exists when setupUI places it in row
   * 9 of the options grid.
   */
  private void createUIComponents() {
    myCommenterForm = new CommenterForm(PhpLanguage.INSTANCE);
    myCodeCommentingPanel = myCommenterForm.getCommenterPanel();
  }

  /**
   * Lays out the form with GridLayoutManager: a 2x2 main grid holding the options at (0,0), the
   * preview at (0,1) and a spacer at (1,1). Components are added out of order; the row and column
   * arguments of each GridConstraints, not the add order, decide where they sit.
   */
  private void setupUI() {
    createUIComponents();
    ResourceBundle bundle;

    JPanel mainPanel = new JPanel();
    myMainPanel = mainPanel;
    mainPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    mainPanel.add(new Spacer(), new GridConstraints(1, 1, 1, 1, 0, 1, 6, 1, null, null, null));

    Container optionsPanel = new JPanel();
    // A 13-row single column: 0 indent, 1–2 boolean case, 3–4 null case, 5–6 else-if, 7 blank line
    // before return, 8 bracket spaces, 9 commenting, 10 array style, 11 naming style, 12 a spacer.
    optionsPanel.setLayout(new GridLayoutManager(13, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
    mainPanel.add(optionsPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));

    JCheckBox indentCodeBox = new JCheckBox();
    myIndentCodeBox = indentCodeBox;
    indentCodeBox.setText("Indent code in PHP tags");
    optionsPanel.add(indentCodeBox, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));

    JCheckBox caseBooleanCheckBox = new JCheckBox();
    myCaseBooleanCheckBox = caseBooleanCheckBox;
    bundle = ResourceBundle.getBundle("messages/PhpBundle");
    // Bundle texts go through loadButtonText, which strips '&' markers and sets a mnemonic; the
    // literal labels in this method use plain setText.
    loadButtonText(caseBooleanCheckBox, bundle.getString("phpdoc.code.style.convert.true.false.to"));
    optionsPanel.add(caseBooleanCheckBox, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));

    JCheckBox caseNullCheckBox = new JCheckBox();
    myCaseNullCheckBox = caseNullCheckBox;
    bundle = ResourceBundle.getBundle("messages/PhpBundle");
    loadButtonText(caseNullCheckBox, bundle.getString("phpdoc.code.style.convert.null.to"));
    optionsPanel.add(caseNullCheckBox, new GridConstraints(3, 0, 1, 1, 8, 0, 3, 0, null, null, null));

    Container boolCasePanel = new JPanel();
    // One row of three columns with a 20-pixel left inset that indents the radios under their
    // checkbox: lower case in column 0, upper in column 1, a spacer in column 2.
    boolCasePanel.setLayout(new GridLayoutManager(1, 3, new Insets(0, 20, 0, 0), -1, -1, false, false));
    optionsPanel.add(boolCasePanel, new GridConstraints(2, 0, 1, 1, 0, 3, 3, 3, null, null, null));

    JRadioButton boolUpperCaseRadioButton = new JRadioButton();
    myBoolUpperCaseRadioButton = boolUpperCaseRadioButton;
    bundle = ResourceBundle.getBundle("messages/PhpBundle");
    loadButtonText(boolUpperCaseRadioButton, bundle.getString("php.code.style.convert.upper.case"));
    boolCasePanel.add(boolUpperCaseRadioButton, new GridConstraints(0, 1, 1, 1, 8, 0, 3, 0, null, null, null));

    JRadioButton boolLowerCaseRadioButton = new JRadioButton();
    myBoolLowerCaseRadioButton = boolLowerCaseRadioButton;
    bundle = ResourceBundle.getBundle("messages/PhpBundle");
    loadButtonText(boolLowerCaseRadioButton, bundle.getString("php.code.style.convert.lower.case"));
    // Lower case starts selected so the boolean group already has a choice before resetImpl runs;
    // the null pair below does the same.
    boolLowerCaseRadioButton.setSelected(true);
    boolCasePanel.add(boolLowerCaseRadioButton, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    boolCasePanel.add(new Spacer(), new GridConstraints(0, 2, 1, 1, 0, 1, 6, 1, null, null, null));

    Container nullCasePanel = new JPanel();
    nullCasePanel.setLayout(new GridLayoutManager(1, 3, new Insets(0, 20, 0, 0), -1, -1, false, false));
    optionsPanel.add(nullCasePanel, new GridConstraints(4, 0, 1, 1, 0, 3, 3, 3, null, null, null));

    JRadioButton nullUpperCaseRadioButton = new JRadioButton();
    myNullUpperCaseRadioButton = nullUpperCaseRadioButton;
    bundle = ResourceBundle.getBundle("messages/PhpBundle");
    loadButtonText(nullUpperCaseRadioButton, bundle.getString("php.code.style.convert.upper.case"));
    nullCasePanel.add(nullUpperCaseRadioButton, new GridConstraints(0, 1, 1, 1, 8, 0, 3, 0, null, null, null));

    JRadioButton nullLowerCaseRadioButton = new JRadioButton();
    myNullLowerCaseRadioButton = nullLowerCaseRadioButton;
    bundle = ResourceBundle.getBundle("messages/PhpBundle");
    loadButtonText(nullLowerCaseRadioButton, bundle.getString("php.code.style.convert.lower.case"));
    nullLowerCaseRadioButton.setSelected(true);
    nullCasePanel.add(nullLowerCaseRadioButton, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    nullCasePanel.add(new Spacer(), new GridConstraints(0, 2, 1, 1, 0, 1, 6, 1, null, null, null));

    JCheckBox returnBlankLineBox = new JCheckBox();
    myReturnBlankLineBox = returnBlankLineBox;
    returnBlankLineBox.setText("Blank line before return statement");
    optionsPanel.add(returnBlankLineBox, new GridConstraints(7, 0, 1, 1, 8, 0, 3, 0, null, null, null));

    JCheckBox spacesAroundVariableCheckBox = new JCheckBox();
    mySpacesAroundVariableCheckBox = spacesAroundVariableCheckBox;
    spacesAroundVariableCheckBox.setText("Spaces around variable/expression in brackets");
    optionsPanel.add(spacesAroundVariableCheckBox, new GridConstraints(8, 0, 1, 1, 8, 0, 3, 0, null, null, null));

    optionsPanel.add(myCodeCommentingPanel, new GridConstraints(9, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    optionsPanel.add(new Spacer(), new GridConstraints(12, 0, 1, 1, 0, 2, 1, 6, null, null, null));

    JPanel arrayDeclarationStylePanel = new JPanel();
    myArrayDeclarationStylePanel = arrayDeclarationStylePanel;
    arrayDeclarationStylePanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    optionsPanel.add(arrayDeclarationStylePanel, new GridConstraints(10, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    String arrayStyleTitle = ResourceBundle.getBundle("messages/PhpBundle").getString("array.declaration.style");
    Font arrayStyleFont = arrayDeclarationStylePanel.getFont();
    // Titled border that uses a copy of the panel's own font; the constructor later replaces it.
    arrayDeclarationStylePanel.setBorder(BorderFactory.createTitledBorder(
      null, arrayStyleTitle, 0, 0, new Font(arrayStyleFont.getName(), arrayStyleFont.getStyle(), arrayStyleFont.getSize()), null));

    JCheckBox forceShortArrayStyleCheckBox = new JCheckBox();
    myForceShortArrayStyleCheckBox = forceShortArrayStyleCheckBox;
    forceShortArrayStyleCheckBox.setSelected(false);
    forceShortArrayStyleCheckBox.setText("Force short declaration style");
    arrayDeclarationStylePanel.add(forceShortArrayStyleCheckBox, new GridConstraints(0, 0, 1, 2, 8, 0, 3, 0, null, null, null));

    JCheckBox alignKeyValuePairsBox = new JCheckBox();
    myAlignKeyValuePairsBox = alignKeyValuePairsBox;
    alignKeyValuePairsBox.setText("Align key-value pairs");
    arrayDeclarationStylePanel.add(alignKeyValuePairsBox, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));

    JCheckBox addCommaAfterLastElementBox = new JCheckBox();
    myAddCommaAfterLastElementBox = addCommaAfterLastElementBox;
    addCommaAfterLastElementBox.setText("Add a comma after last element in multiline array");
    arrayDeclarationStylePanel.add(addCommaAfterLastElementBox, new GridConstraints(2, 0, 1, 1, 8, 0, 3, 0, null, null, null));

    JPanel variableNamingStylePanel = new JPanel();
    myVariableNamingStylePanel = variableNamingStylePanel;
    variableNamingStylePanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    optionsPanel.add(variableNamingStylePanel, new GridConstraints(11, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    bundle = ResourceBundle.getBundle("messages/PhpBundle");
    variableNamingStylePanel.setBorder(BorderFactory.createTitledBorder(
      null, bundle.getString("variable.naming.style.panel"), 0, 0, null, null));

    Container namingStyleButtonsPanel = new JPanel();
    // Four columns: mixed, camel case and snake case radios, then a spacer.
    namingStyleButtonsPanel.setLayout(new GridLayoutManager(1, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
    variableNamingStylePanel.add(namingStyleButtonsPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    namingStyleButtonsPanel.add(new Spacer(), new GridConstraints(0, 3, 1, 1, 0, 1, 6, 1, null, null, null));

    JRadioButton snakeCaseRadioButton = new JRadioButton();
    mySnakeCaseRadioButton = snakeCaseRadioButton;
    bundle = ResourceBundle.getBundle("messages/PhpBundle");
    loadButtonText(snakeCaseRadioButton, bundle.getString("variable.naming.style.snake.case"));
    namingStyleButtonsPanel.add(snakeCaseRadioButton, new GridConstraints(0, 2, 1, 1, 8, 0, 3, 0, null, null, null));

    JRadioButton camelCaseRadioButton = new JRadioButton();
    myCamelCaseRadioButton = camelCaseRadioButton;
    bundle = ResourceBundle.getBundle("messages/PhpBundle");
    loadButtonText(camelCaseRadioButton, bundle.getString("variable.naming.style.camel.case"));
    camelCaseRadioButton.setSelected(false);
    namingStyleButtonsPanel.add(camelCaseRadioButton, new GridConstraints(0, 1, 1, 1, 8, 0, 3, 0, null, null, null));

    JRadioButton mixedRadioButton = new JRadioButton();
    myMixedRadioButton = mixedRadioButton;
    bundle = ResourceBundle.getBundle("messages/PhpBundle");
    loadButtonText(mixedRadioButton, bundle.getString("variable.naming.style.mixed"));
    mixedRadioButton.setSelected(true);
    namingStyleButtonsPanel.add(mixedRadioButton, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));

    JCheckBox elseIfStyleCheckBox = new JCheckBox();
    myElseIfStyleCheckBox = elseIfStyleCheckBox;
    bundle = ResourceBundle.getBundle("messages/PhpBundle");
    loadButtonText(elseIfStyleCheckBox, bundle.getString("phpdoc.code.style.convert.else.if.to"));
    optionsPanel.add(elseIfStyleCheckBox, new GridConstraints(5, 0, 1, 1, 8, 0, 3, 0, null, null, null));

    Container elseIfStylePanel = new JPanel();
    elseIfStylePanel.setLayout(new GridLayoutManager(1, 3, new Insets(0, 20, 0, 0), -1, -1, false, false));
    optionsPanel.add(elseIfStylePanel, new GridConstraints(6, 0, 1, 1, 0, 3, 3, 3, null, null, null));

    JRadioButton combineElseIfRadioButton = new JRadioButton();
    myCombineElseIfRadioButton = combineElseIfRadioButton;
    bundle = ResourceBundle.getBundle("messages/PhpBundle");
    loadButtonText(combineElseIfRadioButton, bundle.getString("phpdoc.code.style.convert.else.if.combine"));
    elseIfStylePanel.add(combineElseIfRadioButton, new GridConstraints(0, 1, 1, 1, 8, 0, 3, 0, null, null, null));

    JRadioButton separateElseIfRadioButton = new JRadioButton();
    mySeparateElseIfRadioButton = separateElseIfRadioButton;
    bundle = ResourceBundle.getBundle("messages/PhpBundle");
    loadButtonText(separateElseIfRadioButton, bundle.getString("phpdoc.code.style.convert.else.if.separate"));
    // Separate starts selected, in column 0, with combine in column 1.
    separateElseIfRadioButton.setSelected(true);
    elseIfStylePanel.add(separateElseIfRadioButton, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    elseIfStylePanel.add(new Spacer(), new GridConstraints(0, 2, 1, 1, 0, 1, 6, 1, null, null, null));

    JPanel previewPanel = new JPanel();
    myPreviewPanel = previewPanel;
    previewPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    // The preview cell gets a minimum size with height 150 and width -1; installPreviewPanel fills
    // this panel afterwards.
    mainPanel.add(previewPanel, new GridConstraints(0, 1, 1, 1, 0, 3, 3, 3, new Dimension(-1, 150), null, null));
  }

  /**
   * Returns the same component as getPanel.
   */
  public JComponent getRootComponent() {
    return myMainPanel;
  }

  // Sets the button text; the first '&' not followed by another '&' marks the mnemonic character.
  private void loadButtonText(AbstractButton button, String text) {
    // Example: "Save &As" yields the text "Save As" with mnemonic 'A' at index 5, the length of
    // result when the marker was met. "A && B" yields "A & B" with no mnemonic, since a doubled
    // '&' appends a single literal '&'. A lone '&' at the end is dropped by the break.
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int index = 0; index < text.length(); index++) {
      if (text.charAt(index) == '&') {
        // Steps past the marker to the next character, which is still appended below, so only the
        // '&' itself disappears.
        index++;
        if (index == text.length()) {
          break;
        }
        // Only the first single '&' sets the mnemonic; later markers are just removed.
        if (!haveMnemonic && text.charAt(index) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(index);
          mnemonicIndex = result.length();
        }
      }
      result.append(text.charAt(index));
    }
    button.setText(result.toString());
    if (haveMnemonic) {
      button.setMnemonic(mnemonic);
      // Pins the underline to the marked position rather than to wherever Swing would first find
      // that letter in the text.
      button.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }
}
