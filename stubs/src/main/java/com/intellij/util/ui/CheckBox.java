// Stand-in for the IDE platform's CheckBox: a check box bound to a boolean field of an options owner (read on creation, written on each change).
package com.intellij.util.ui;

import javax.swing.JCheckBox;
import java.lang.reflect.Field;

public class CheckBox extends JCheckBox {
  public CheckBox(String label, Object owner, String property) {
    super(label);
    Field field = findField(owner, property);
    try {
      setSelected(field.getBoolean(owner));
    }
    catch (IllegalAccessException e) {
      throw new IllegalArgumentException(property, e);
    }
    addItemListener(e -> {
      try {
        field.setBoolean(owner, isSelected());
      }
      catch (IllegalAccessException ex) {
        throw new IllegalStateException(property, ex);
      }
    });
  }

  /** The field of that name in the owner's class or a superclass, made accessible. */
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
