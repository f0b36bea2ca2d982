/*
 * Clears every entry from the form's blacklist table model; while that model is still null,
 * performing the action does nothing.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import javax.swing.Icon;

class QualityToolClearBlackListAction extends AnAction {
  final QualityToolProjectConfigurableForm myForm;

  QualityToolClearBlackListAction(QualityToolProjectConfigurableForm form, String text, String description, Icon icon) {
    super(text, description, icon);
    myForm = form;
  }

  public void actionPerformed(AnActionEvent e) {
    if (myForm.myBlackListTableModel != null) {
      myForm.myBlackListTableModel.clear();
    }
  }
}
