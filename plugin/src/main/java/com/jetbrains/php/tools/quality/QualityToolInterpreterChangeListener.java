/*
 * Refreshes the form's warning label whenever the workspace configuration listener reports that
 * the PHP interpreter changed.
 */
package com.jetbrains.php.tools.quality;

import com.jetbrains.php.config.PhpProjectWorkspaceConfigurationListener;

class QualityToolInterpreterChangeListener implements PhpProjectWorkspaceConfigurationListener {
  final QualityToolProjectConfigurableForm myForm;

  QualityToolInterpreterChangeListener(QualityToolProjectConfigurableForm form) {
    myForm = form;
  }

  public void interpreterChanged() {
    myForm.updateWarningLabel();
  }
}
