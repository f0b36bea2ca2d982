// Stand-in for the IDE platform's SingleIntegerFieldOptionsPanel: a labelled number field bound to an int field of an options owner.
package com.intellij.codeInspection.ui;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import java.awt.FlowLayout;
import java.lang.reflect.Field;

public class SingleIntegerFieldOptionsPanel extends JPanel {
  public SingleIntegerFieldOptionsPanel(String labelString, Object owner, String property) {
    super(new FlowLayout(FlowLayout.LEFT));
    Field field = findField(owner, property);
    JTextField text = new JTextField(6);
    try {
      text.setText(String.valueOf(field.getInt(owner)));
    }
    catch (IllegalAccessException e) {
      throw new IllegalArgumentException(property, e);
    }
    text.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        store();
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        store();
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        store();
      }

      /** A text that is not a number leaves the field as it was. */
      private void store() {
        try {
          // This stub reads the trimmed text with Integer.parseInt. The platform panel instead
          // parses through a locale integer format, so grouped digits such as 1,000 are stored
          // there but ignored here.
          field.setInt(owner, Integer.parseInt(text.getText().trim()));
        }
        catch (NumberFormatException | IllegalAccessException ignored) {
        }
      }
    });
    add(new JLabel(labelString));
    add(text);
  }

  static Field findField(Object owner, String property) {
    for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field field = c.getDeclaredField(property);
        field.setAccessible(true);
        return field;
      }
      catch (NoSuchFieldException ignored) {
      }
    }
    throw new IllegalArgumentException("No field " + property + " in " + owner.getClass());
  }
}
