/*
 * Toolbar action that asks the options panel to remove custom rules. It is enabled only while the
 * panel's custom ruleset table has a selected row.
 */
package com.jetbrains.php.tools.quality.messDetector;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import javax.swing.Icon;

class MessDetectorRemoveCustomRuleAction extends AnAction {
    final MessDetectorOptionsPanel optionsPanel;

    MessDetectorRemoveCustomRuleAction(MessDetectorOptionsPanel optionsPanel, String text, String description, Icon icon) {
        super(text, description, icon);
        this.optionsPanel = optionsPanel;
    }

    public void actionPerformed(AnActionEvent e) {
        this.optionsPanel.removeCustomRule();
    }

    public void update(AnActionEvent e) {
        // With zero selected rows the action is shown disabled, so removeCustomRule is not
        // triggered from it.
        e.getPresentation().setEnabled(this.optionsPanel.myCustomRulesetTable.getSelectedRows().length > 0);
    }
}
