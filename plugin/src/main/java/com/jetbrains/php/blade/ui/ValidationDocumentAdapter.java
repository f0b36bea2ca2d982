/*
 * Reruns the given text-blocks form's validateAndInform each time the text of an observed document
 * changes.
 */
package com.jetbrains.php.blade.ui;

import com.intellij.ui.DocumentAdapter;

import javax.swing.event.DocumentEvent;

class ValidationDocumentAdapter extends DocumentAdapter {
  final BladeTextBlocksSettingsForm form;

  ValidationDocumentAdapter(BladeTextBlocksSettingsForm form) {
    this.form = form;
  }

  @Override
  protected void textChanged(DocumentEvent e) {
    form.validateAndInform();
  }
}
