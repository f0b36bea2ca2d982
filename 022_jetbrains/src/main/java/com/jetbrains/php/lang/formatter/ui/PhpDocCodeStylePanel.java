/*
 * Builds the PHPDoc tab of the PHP code style settings, with a column of check boxes and a
 * type-tag combo box on the left and a formatter preview on the right. The constructor first
 * builds the whole Swing tree, then installs the preview and registers listeners, so every field
 * is non-null before it is used. resetImpl copies PhpCodeStyleSettings fields into the controls,
 * isModified compares them, and apply writes them back. All three cover the same eight settings
 * with the same field-to-control mapping. The type tag is stored as an integer id, carried by the
 * TypeTagItem entries of the combo box.
 */
package com.jetbrains.php.lang.formatter.ui;

import com.intellij.application.options.CodeStyleAbstractPanel;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.editor.highlighter.EditorHighlighterFactory;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.components.JBLabel;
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

/**
 * The base class CodeStyleAbstractPanel drives the preview; this subclass supplies the controls,
 * the preview text and the mapping to PhpCodeStyleSettings.
 */
public class PhpDocCodeStylePanel extends CodeStyleAbstractPanel {
    /**
     * Root component returned by getPanel: a 4x2 grid with the options column on the left and the
     * preview on the right.
     */
    private JPanel myMainPanel;
    /**
     * Empty host panel that installPreviewPanel fills in the constructor.
     */
    private JPanel myPreviewPanel;

    private JCheckBox myAlignPhpDocParamsBox;
    private JCheckBox myAlignCommentsBox;
    private JCheckBox myKeepBlankLines;
    private JCheckBox myBlankLinesAroundParamTags;
    private JCheckBox myBlankLineBeforeTags;
    private JCheckBox myWrapLongLinesBox;
    /**
     * Holds TypeTagItem entries; the id of the selected entry is what PHPDOC_TYPE_TAG stores.
     */
    private ComboBox myTypeTagCombo;
    private JCheckBox myUseFQCNCheckBox;
    /**
     * Titled group for the options about generated doc blocks, namely the FQCN box and the
     * type-tag row.
     */
    private JPanel myGeneratedPhpDocPanel;

    protected PhpDocCodeStylePanel(CodeStyleSettings settings) {
        super(settings);
    	// Must run first because it creates every component; installPreviewPanel and the
    	// addItemListener calls below would throw NullPointerException on unset fields.
    	$$$setupUI$$$();
        installPreviewPanel(myPreviewPanel);

        // One shared listener reports each toggle to the base panel through somethingChanged; only
        // the six formatting check boxes below register it, and the FQCN box and the combo do not.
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

        myWrapLongLinesBox.addItemListener(listener);

        // Fills the combo before any resetImpl call; on an empty combo the fallback
        // setSelectedIndex(0) in setSelectedTypeTagId would throw IllegalArgumentException.
        initTypeTagCombo();

        myGeneratedPhpDocPanel.setBorder(IdeBorderFactory.createTitledBorder("Generated Doc Blocks:"));
    }

    /**
     * Ids 0 and 1 equal the indexes into PhpCodeStyleSettings.PHPDOC_TYPE_TAGS, whose strings
     * become the shown text through TypeTagItem.toString.
     */
    private void initTypeTagCombo() {
        myTypeTagCombo.addItem(new TypeTagItem(0, PhpCodeStyleSettings.PHPDOC_TYPE_TAGS[0]));
        myTypeTagCombo.addItem(new TypeTagItem(1, PhpCodeStyleSettings.PHPDOC_TYPE_TAGS[1]));
    }

    /**
     * Falls back to id 0 when nothing is selected, so apply and isModified always get a number to
     * work with.
     */
    private int getSelectedTypeTagId() {
        TypeTagItem tagItem = (TypeTagItem) myTypeTagCombo.getSelectedItem();
        return tagItem != null ? tagItem.getId() : 0;
    }

    /**
     * Searches by id rather than using the id as an index, so ids need not match positions; an
     * unknown id such as 5 matches no entry and the loop falls through to select index 0.
     */
    private void setSelectedTypeTagId(int id) {
        for (int i = 0; i < myTypeTagCombo.getItemCount(); i++) {
            TypeTagItem tagItem = (TypeTagItem) myTypeTagCombo.getItemAt(i);
            if (tagItem.getId() == id) {
                myTypeTagCombo.setSelectedIndex(i);
                return;
            }
        }
        myTypeTagCombo.setSelectedIndex(0);
    }

    /**
     * Combo entry that pairs the stored integer id with the tag name; JComboBox shows entries
     * through toString.
     */
    private static class TypeTagItem {
        private int id;
        private String name;

        private TypeTagItem(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public int getId() {
            return id;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    protected int getRightMargin() {
        return 60;
    }

    /**
     * An in-memory file with a .php extension lets the factory pick the highlighter by file type;
     * no project is passed.
     */
    protected EditorHighlighter createHighlighter(EditorColorsScheme scheme) {
        return EditorHighlighterFactory.getInstance().createEditorHighlighter(new LightVirtualFile("a.php"), scheme, null);
    }

    @NotNull
    protected FileType getFileType() {
        return PhpFileType.INSTANCE;
    }

    protected String getPreviewText() {
        return "<?php\n" +
               "\n" +
               "/**\n" +
               " * This is a sample function to illustrate additional PHP formatter\n" +
               " * options.\n" +
               " * @param $one The first parameter\n" +
               " * @param int $two The second parameter\n" +
               " * @param string $three The third parameter with a longer comment to illustrate wrapping.\n" +
               " * @return void\n" +
               " * @author A.B.\n" +
               " *\n" +
               " *\n" +
               " * @license GPL\n" +
               " */\n" +
               "function foo($one, $two = 0, $three = \"String\")\n" +
               "{\n" +
               "}\n" +
               "\n" +
               "?>";
    }

    /**
     * Writes every control into the PHP custom settings; it must stay field-for-field in step with
     * isModified and resetImpl, or a setting would be lost or wrongly reported as changed.
     */
    public void apply(CodeStyleSettings settings) {
        PhpCodeStyleSettings phpCodeStyleSettings = settings.getCustomSettings(PhpCodeStyleSettings.class);

        phpCodeStyleSettings.ALIGN_PHPDOC_PARAM_NAMES = myAlignPhpDocParamsBox.isSelected();
        phpCodeStyleSettings.ALIGN_PHPDOC_COMMENTS = myAlignCommentsBox.isSelected();
        phpCodeStyleSettings.PHPDOC_BLANK_LINE_BEFORE_TAGS = myBlankLineBeforeTags.isSelected();
        phpCodeStyleSettings.PHPDOC_KEEP_BLANK_LINES = myKeepBlankLines.isSelected();
        phpCodeStyleSettings.PHPDOC_BLANK_LINES_AROUND_PARAMETERS = myBlankLinesAroundParamTags.isSelected();
        phpCodeStyleSettings.PHPDOC_WRAP_LONG_LINES = myWrapLongLinesBox.isSelected();
        // Stores the selected entry's id, or 0 when nothing is selected.
        phpCodeStyleSettings.PHPDOC_TYPE_TAG = getSelectedTypeTagId();
        phpCodeStyleSettings.PHPDOC_USE_FQCN = myUseFQCNCheckBox.isSelected();
    }

    public boolean isModified(CodeStyleSettings settings) {
        PhpCodeStyleSettings phpCodeStyleSettings = settings.getCustomSettings(PhpCodeStyleSettings.class);

        // True as soon as any of the eight control values differs from the stored settings; the
        // type tag is compared by id, not by text.
        return phpCodeStyleSettings.ALIGN_PHPDOC_PARAM_NAMES != myAlignPhpDocParamsBox.isSelected() ||
               phpCodeStyleSettings.ALIGN_PHPDOC_COMMENTS != myAlignCommentsBox.isSelected() ||
               phpCodeStyleSettings.PHPDOC_BLANK_LINE_BEFORE_TAGS != myBlankLineBeforeTags.isSelected() ||
               phpCodeStyleSettings.PHPDOC_KEEP_BLANK_LINES != myKeepBlankLines.isSelected() ||
               phpCodeStyleSettings.PHPDOC_BLANK_LINES_AROUND_PARAMETERS != myBlankLinesAroundParamTags.isSelected() ||
               phpCodeStyleSettings.PHPDOC_WRAP_LONG_LINES != myWrapLongLinesBox.isSelected() ||
               phpCodeStyleSettings.PHPDOC_TYPE_TAG != getSelectedTypeTagId() ||
               phpCodeStyleSettings.PHPDOC_USE_FQCN != myUseFQCNCheckBox.isSelected();
    }

    public JComponent getPanel() {
        return myMainPanel;
    }

    /**
     * Copies the stored settings into the controls. For a stored type tag of 5,
     * setSelectedTypeTagId shows id 0, so isModified then compares 5 with 0 and reports a change
     * until Apply is pressed.
     */
    protected void resetImpl(CodeStyleSettings settings) {
        PhpCodeStyleSettings phpCodeStyleSettings = settings.getCustomSettings(PhpCodeStyleSettings.class);
        myAlignPhpDocParamsBox.setSelected(phpCodeStyleSettings.ALIGN_PHPDOC_PARAM_NAMES);
        myAlignCommentsBox.setSelected(phpCodeStyleSettings.ALIGN_PHPDOC_COMMENTS);
        myBlankLineBeforeTags.setSelected(phpCodeStyleSettings.PHPDOC_BLANK_LINE_BEFORE_TAGS);
        myKeepBlankLines.setSelected(phpCodeStyleSettings.PHPDOC_KEEP_BLANK_LINES);
        myBlankLinesAroundParamTags.setSelected(phpCodeStyleSettings.PHPDOC_BLANK_LINES_AROUND_PARAMETERS);
        myWrapLongLinesBox.setSelected(phpCodeStyleSettings.PHPDOC_WRAP_LONG_LINES);
        setSelectedTypeTagId(phpCodeStyleSettings.PHPDOC_TYPE_TAG);
        myUseFQCNCheckBox.setSelected(phpCodeStyleSettings.PHPDOC_USE_FQCN);
    }

    protected String getTabTitle() {
        return "PHPDoc";
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        myMainPanel = new JPanel();
        // Column 0 holds the options panel in row 0; column 1 holds the preview across rows 0 to
        // 2, with a horizontal spacer in row 3.
        myMainPanel.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        final JPanel panel1 = new JPanel();
        // Rows 0 to 5 take the six check boxes, row 6 the generated-doc group and row 7 a vertical
        // spacer that pushes everything to the top.
        panel1.setLayout(new GridLayoutManager(8, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
        myMainPanel.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        myAlignPhpDocParamsBox = new JCheckBox();
        myAlignPhpDocParamsBox.setText("Align parameter/property names");
        panel1.add(myAlignPhpDocParamsBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        myKeepBlankLines = new JCheckBox();
        myKeepBlankLines.setText("Keep blank lines");
        panel1.add(myKeepBlankLines, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        myBlankLinesAroundParamTags = new JCheckBox();
        myBlankLinesAroundParamTags.setText("Blank lines around parameters");
        panel1.add(myBlankLinesAroundParamTags, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        myBlankLineBeforeTags = new JCheckBox();
        myBlankLineBeforeTags.setText("Blank line before the first tag");
        panel1.add(myBlankLineBeforeTags, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        myAlignCommentsBox = new JCheckBox();
        myAlignCommentsBox.setText("Align tag comments");
        panel1.add(myAlignCommentsBox, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        myWrapLongLinesBox = new JCheckBox();
        myWrapLongLinesBox.setText("Wrap long lines");
        panel1.add(myWrapLongLinesBox, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        myGeneratedPhpDocPanel = new JPanel();
        // Row 0 holds the FQCN box, row 1 the label and combo pair, and row 2 a spacer.
        myGeneratedPhpDocPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel1.add(myGeneratedPhpDocPanel, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        myGeneratedPhpDocPanel.add(panel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        final JBLabel jBLabel1 = new JBLabel();
        jBLabel1.setText("Type tag:");
        panel2.add(jBLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        myTypeTagCombo = new ComboBox();
        panel2.add(myTypeTagCombo, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final Spacer spacer1 = new Spacer();
        myGeneratedPhpDocPanel.add(spacer1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        myUseFQCNCheckBox = new JCheckBox();
        myUseFQCNCheckBox.setText("Use fully-qualified class names");
        myGeneratedPhpDocPanel.add(myUseFQCNCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final Spacer spacer2 = new Spacer();
        panel1.add(spacer2, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        myPreviewPanel = new JPanel();
        myPreviewPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        // Spans rows 0 to 2 and may grow in both directions, so the preview takes the spare space.
        myMainPanel.add(myPreviewPanel, new GridConstraints(0, 1, 3, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        final Spacer spacer3 = new Spacer();
        myMainPanel.add(spacer3, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // Same root component that getPanel returns.
        return myMainPanel;
    }
}
