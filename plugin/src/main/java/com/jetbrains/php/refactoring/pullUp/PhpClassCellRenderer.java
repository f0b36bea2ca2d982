/*
 * Renders each list or combo entry that is a PhpClass as the class name plus its icon, with the
 * read-only marker shown by default. The static helpers let any JLabel-based renderer reuse the
 * same text and icon logic.
 */
package com.jetbrains.php.refactoring.pullUp;

import com.intellij.openapi.util.Iconable;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpClassCellRenderer extends DefaultListCellRenderer {
  private final boolean myShowReadOnly;

  public PhpClassCellRenderer() {
    super();
    setOpaque(true);
    // The no-argument form always includes the read-only status in the icon.
    myShowReadOnly = true;
  }

  public PhpClassCellRenderer(boolean showReadOnly) {
    setOpaque(true);
    myShowReadOnly = showReadOnly;
  }

  @Override
  @NotNull
  public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
    // The base call applies list colours, selection and focus state first; customizeRenderer then
    // overwrites only the text and icon.
    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    return customizeRenderer(this, value, myShowReadOnly);
  }

  @NotNull
  public static JLabel customizeRenderer(@NotNull final JLabel cellRendererComponent, Object value, boolean showReadOnly) {
    // The value must be a PhpClass, since any other non-null type fails this cast.
    PhpClass aClass = (PhpClass)value;
    cellRendererComponent.setText(getClassText(aClass));
    int flags = Iconable.ICON_FLAG_VISIBILITY;
    // Visibility is always part of the icon; read status is added only on request.
    if (showReadOnly) {
      flags |= Iconable.ICON_FLAG_READ_STATUS;
    }
    Icon icon = aClass.getIcon(flags);
    // When no icon is returned, the label keeps whatever icon it already had.
    if (icon != null) {
      cellRendererComponent.setIcon(icon);
    }
    return cellRendererComponent;
  }

  @Nullable
  public static String getClassText(@Nullable PhpClass aClass) {
    // A null class maps to an empty string rather than null.
    if (aClass == null) {
      return "";
    }
    return aClass.getName();
  }
}
