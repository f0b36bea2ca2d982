/*
 * Toolbar action bound to an options panel: invoking it calls the panel's addCustomRule. Its text,
 * description and icon are passed unchanged to AnAction.
 */
package com.jetbrains.php.tools.quality.messDetector;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import javax.swing.Icon;

class MessDetectorOptionsPanel$1 extends AnAction {
    final MessDetectorOptionsPanel optionsPanel;

    MessDetectorOptionsPanel$1(MessDetectorOptionsPanel optionsPanel, String text, String description, Icon icon) {
        super(text, description, icon);
        this.optionsPanel = optionsPanel;
    }

    public void actionPerformed(AnActionEvent e) {
        this.optionsPanel.addCustomRule();
    }
}
