/*
 * Removes the rows selected in the form's blacklist table by delegating to the form.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;

import javax.swing.Icon;

class QualityToolProjectConfigurableForm$1 extends AnAction {
    final QualityToolProjectConfigurableForm myForm;

    QualityToolProjectConfigurableForm$1(QualityToolProjectConfigurableForm form, String text, String description, Icon icon) {
        super(text, description, icon);
        myForm = form;
    }

    public void actionPerformed(AnActionEvent e) {
        myForm.removeSelectedFilesFromBlackList();
    }

    public void update(AnActionEvent e) {
        Presentation presentation = e.getPresentation();
        // Re-evaluated on each update, so the action is enabled only while at least one blacklist
        // row is selected.
        presentation.setEnabled(myForm.myBlackListTable.getSelectedRows().length > 0);
    }
}
