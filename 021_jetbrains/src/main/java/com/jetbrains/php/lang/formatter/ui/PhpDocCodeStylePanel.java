/*
 * Code style settings tab for PHPDoc, with five checkboxes and a live preview. Each checkbox maps
 * to one boolean field of PhpCodeStyleSettings: resetImpl copies the fields into the boxes, apply
 * copies the boxes back, and isModified compares the two. Any toggle notifies the base panel,
 * which reformats the sample text shown in the preview. The layout is built in code by the setup
 * method, which the constructor must call before anything touches the components.
 */
package com.jetbrains.php.lang.formatter.ui;

import com.intellij.application.options.CodeStyleAbstractPanel;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.editor.highlighter.EditorHighlighterFactory;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;

import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class PhpDocCodeStylePanel extends CodeStyleAbstractPanel {
  private JPanel myMainPanel;
  private JPanel myPreviewPanel;
  /**
   * Each box matches one flag; adding an option means updating apply, isModified, resetImpl and
   * the layout together.
   */
  private JCheckBox myAlignPhpDocParamsBox;
  private JCheckBox myAlignCommentsBox;
  private JCheckBox myKeepBlankLines;
  private JCheckBox myBlankLinesAroundParamTags;
  private JCheckBox myBlankLineBeforeTags;

  protected PhpDocCodeStylePanel(CodeStyleSettings settings) {
    super(settings);

    // Creates every component; it must run first, since the preview panel and checkbox fields are
    // null until then.
    $$$setupUI$$$();

    installPreviewPanel(myPreviewPanel);

    // One shared listener: toggling any box calls somethingChanged on the base panel so the
    // preview can follow the new state.
    ItemListener listener = new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        somethingChanged();
      }
    };
    myAlignPhpDocParamsBox.addItemListener(listener);
    myAlignCommentsBox.addItemListener(listener);
    myBlankLineBeforeTags.addItemListener(listener);
    myKeepBlankLines.addItemListener(listener);
    myBlankLinesAroundParamTags.addItemListener(listener);
  }

  protected int getRightMargin() {
    // The preview is formatted with a fixed right margin of 80 columns.
    return 80;
  }

  protected EditorHighlighter createHighlighter(final EditorColorsScheme scheme) {
    // The .php name of the in-memory file lets the factory pick PHP highlighting for the preview.
    return EditorHighlighterFactory.getInstance().createEditorHighlighter(new LightVirtualFile("a.php"), scheme, null);
  }

  @NotNull
  protected FileType getFileType() {
    return PhpFileType.INSTANCE;
  }

  protected String getPreviewText() {
    // The sample exercises each option: description text before the first tag, three @param tags
    // followed by @return, and two empty comment lines between @author and @license.
    return "<?php\n\n/**\n * This is a sample function to illustrate additional\n * PHP formatter options.\n * @param $one The first parameter\n * @param int $two The second parameter\n * @param string $three The third parameter\n * @return void\n * @author A.B.\n *\n *\n * @license GPL\n */\nfunction foo($one, $two = 0, $three = \"String\")\n{\n}\n\n?>";
  }

  public void apply(CodeStyleSettings settings) {
    // The five assignments must stay in step with isModified and resetImpl, or saved values and
    // the dialog state drift apart.
    PhpCodeStyleSettings phpCodeStyleSettings = settings.getCustomSettings(PhpCodeStyleSettings.class);
    phpCodeStyleSettings.ALIGN_PHPDOC_PARAM_NAMES = myAlignPhpDocParamsBox.isSelected();
    phpCodeStyleSettings.ALIGN_PHPDOC_COMMENTS = myAlignCommentsBox.isSelected();
    phpCodeStyleSettings.PHPDOC_BLANK_LINE_BEFORE_TAGS = myBlankLineBeforeTags.isSelected();
    phpCodeStyleSettings.PHPDOC_KEEP_BLANK_LINES = myKeepBlankLines.isSelected();
    phpCodeStyleSettings.PHPDOC_BLANK_LINES_AROUND_PARAMETERS = myBlankLinesAroundParamTags.isSelected();
  }

  public boolean isModified(CodeStyleSettings settings) {
    final PhpCodeStyleSettings phpCodeStyleSettings = settings.getCustomSettings(PhpCodeStyleSettings.class);
    // True as soon as any one of the five flags differs from its box.
    return phpCodeStyleSettings.ALIGN_PHPDOC_PARAM_NAMES != myAlignPhpDocParamsBox.isSelected() ||
           phpCodeStyleSettings.ALIGN_PHPDOC_COMMENTS != myAlignCommentsBox.isSelected() ||
           phpCodeStyleSettings.PHPDOC_BLANK_LINE_BEFORE_TAGS != myBlankLineBeforeTags.isSelected() ||
           phpCodeStyleSettings.PHPDOC_KEEP_BLANK_LINES != myKeepBlankLines.isSelected() ||
           phpCodeStyleSettings.PHPDOC_BLANK_LINES_AROUND_PARAMETERS != myBlankLinesAroundParamTags.isSelected();
  }

  public JComponent getPanel() {
    return myMainPanel;
  }

  protected void resetImpl(final CodeStyleSettings settings) {
    // The reverse of apply: loads each box from its flag.
    final PhpCodeStyleSettings phpCodeStyleSettings = settings.getCustomSettings(PhpCodeStyleSettings.class);
    myAlignPhpDocParamsBox.setSelected(phpCodeStyleSettings.ALIGN_PHPDOC_PARAM_NAMES);
    myAlignCommentsBox.setSelected(phpCodeStyleSettings.ALIGN_PHPDOC_COMMENTS);
    myBlankLineBeforeTags.setSelected(phpCodeStyleSettings.PHPDOC_BLANK_LINE_BEFORE_TAGS);
    myKeepBlankLines.setSelected(phpCodeStyleSettings.PHPDOC_KEEP_BLANK_LINES);
    myBlankLinesAroundParamTags.setSelected(phpCodeStyleSettings.PHPDOC_BLANK_LINES_AROUND_PARAMETERS);
  }

  protected String getTabTitle() {
    // Title of this tab in the tabbed PHP panel.
    return "PHP Doc";
  }

  /**
   * Builds the options column and the preview panel.
   *
   * @noinspection ALL
   */
  private void $$$setupUI$$$() {
    myMainPanel = new JPanel();
    // Main grid of 3 rows by 2 columns: options at row 0 column 0, preview spanning rows 0-1 in
    // column 1, spacers in the remaining cells.
    myMainPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final JPanel optionsPanel;
    optionsPanel = new JPanel();
    // One row per checkbox, in on-screen order from top to bottom.
    optionsPanel.setLayout(new GridLayoutManager(5, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myMainPanel.add(optionsPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    myAlignPhpDocParamsBox = new JCheckBox();
    myAlignPhpDocParamsBox.setText("Align parameter/property names");
    optionsPanel.add(myAlignPhpDocParamsBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myKeepBlankLines = new JCheckBox();
    myKeepBlankLines.setText("Keep blank lines");
    optionsPanel.add(myKeepBlankLines, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myBlankLinesAroundParamTags = new JCheckBox();
    myBlankLinesAroundParamTags.setText("Blank lines around parameters");
    optionsPanel.add(myBlankLinesAroundParamTags, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myBlankLineBeforeTags = new JCheckBox();
    myBlankLineBeforeTags.setText("Blank line before the first tag");
    optionsPanel.add(myBlankLineBeforeTags, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myAlignCommentsBox = new JCheckBox();
    myAlignCommentsBox.setText("Align tag comments");
    optionsPanel.add(myAlignCommentsBox, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    // Empty holder that installPreviewPanel fills in the constructor.
    myPreviewPanel = new JPanel();
    myPreviewPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myMainPanel.add(myPreviewPanel, new GridConstraints(0, 1, 2, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final Spacer verticalSpacer;
    verticalSpacer = new Spacer();
    // This spacer below the options wants to grow, which keeps the checkboxes at the top.
    myMainPanel.add(verticalSpacer, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    final Spacer horizontalSpacer;
    horizontalSpacer = new Spacer();
    // This spacer under the preview takes spare width.
    myMainPanel.add(horizontalSpacer, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    // Returns the same root component as getPanel.
    return myMainPanel;
  }
}
