/*
 * Refreshes the form's warning label whenever the component it listens to fires an action event.
 */
package com.jetbrains.php.tools.quality;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class QualityToolProjectConfigurableForm$4 implements ActionListener {
    final QualityToolProjectConfigurableForm myForm;

    QualityToolProjectConfigurableForm$4(QualityToolProjectConfigurableForm form) {
        myForm = form;
    }

    public void actionPerformed(ActionEvent e) {
        myForm.updateWarningLabel();
    }
}
