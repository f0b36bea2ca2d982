// Stand-in for the IDE platform's PsiElementListCellRenderer: draws a PSI element in a chooser list as its text, container and icon.
package com.intellij.ide.util;

import com.intellij.platform.backend.presentation.TargetPresentation;
import com.intellij.psi.PsiElement;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import java.awt.Component;

/**
 * Draws the element as plain text, name then a space and container text, with no icon, unlike the
 * platform renderer.
 */
public abstract class PsiElementListCellRenderer<T extends PsiElement> extends DefaultListCellRenderer {
  public abstract String getElementText(T element);

  protected abstract String getContainerText(T element, String name);

  protected int getIconFlags() {
    return 0;
  }

  public TargetPresentation computePresentation(T element) {
    String name = getElementText(element);
    return TargetPresentation.builder(name == null ? "" : name).locationText(getContainerText(element, name)).presentation();
  }

  @SuppressWarnings("unchecked")
  @Override
  public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
    String text = String.valueOf(value);
    if (value instanceof PsiElement) {
      T element = (T)value;
      String name = getElementText(element);
      String container = getContainerText(element, name);
      text = container == null ? name : name + " " + container;
    }
    return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
  }
}
