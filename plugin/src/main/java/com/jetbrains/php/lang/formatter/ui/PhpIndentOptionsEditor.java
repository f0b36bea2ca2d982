/*
 * Adds one PHP-specific check box, bound to PhpCodeStyleSettings.PREFER_TEMPLATE_INDENTS, to the
 * inherited smart indent options editor. Each override calls its super version first and then
 * handles the extra box, so the inherited indent fields keep their own behaviour.
 */
package com.jetbrains.php.lang.formatter.ui;

import com.intellij.application.options.SmartIndentOptionsEditor;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;

import javax.swing.JCheckBox;

import org.jetbrains.annotations.NotNull;

public class PhpIndentOptionsEditor extends SmartIndentOptionsEditor {

    private JCheckBox myPreferTemplateIndentsBox;

    @Override
    protected void addComponents() {
        // The super call runs first so the new box is added after all the inherited indent
        // controls.
        super.addComponents();
        myPreferTemplateIndentsBox = new JCheckBox("Indent as template language unless PHP-only");
        add(myPreferTemplateIndentsBox);
    }

    @Override
    public boolean isModified(CodeStyleSettings settings, CommonCodeStyleSettings.IndentOptions options) {
        PhpCodeStyleSettings phpCodeStyleSettings = settings.getCustomSettings(PhpCodeStyleSettings.class);
        // The inherited indent fields are checked first; the extra box is compared only when they
        // are all unchanged.
        return super.isModified(settings, options) ||
                myPreferTemplateIndentsBox.isSelected() != phpCodeStyleSettings.PREFER_TEMPLATE_INDENTS;
    }

    @Override
    public void apply(CodeStyleSettings settings, CommonCodeStyleSettings.IndentOptions options) {
        // The inherited options are written first; then the box value goes into the PHP custom
        // settings.
        super.apply(settings, options);
        PhpCodeStyleSettings phpCodeStyleSettings = settings.getCustomSettings(PhpCodeStyleSettings.class);
        phpCodeStyleSettings.PREFER_TEMPLATE_INDENTS = myPreferTemplateIndentsBox.isSelected();
    }

    @Override
    public void reset(@NotNull CodeStyleSettings settings, @NotNull CommonCodeStyleSettings.IndentOptions options) {
        super.reset(settings, options);
        PhpCodeStyleSettings phpCodeStyleSettings = settings.getCustomSettings(PhpCodeStyleSettings.class);
        // Mirrors apply, so a reset right after an apply leaves isModified false for this box.
        myPreferTemplateIndentsBox.setSelected(phpCodeStyleSettings.PREFER_TEMPLATE_INDENTS);
    }
}
