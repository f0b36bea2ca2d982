package com.jetbrains.php.tools.quality;

import com.jetbrains.php.config.PhpProjectWorkspaceConfigurationListener;

/**
 * Refreshes the form's warning label whenever the project interpreter changes.
 */
class QualityToolProjectConfigurableForm$3 implements PhpProjectWorkspaceConfigurationListener {
  final QualityToolProjectConfigurableForm myForm;

  QualityToolProjectConfigurableForm$3(QualityToolProjectConfigurableForm form) {
    myForm = form;
  }

  public void interpreterChanged() {
    myForm.updateWarningLabel();
  }
}
