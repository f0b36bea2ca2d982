// Stand-in for the IDE platform's ElementManipulators: where the value text of an element starts.
package com.intellij.psi;

public class ElementManipulators {
  /** No manipulators are registered here, so the element stays as it is. */
  public static <T extends PsiElement> T handleContentChange(T element, String text) {
    return element;
  }

  /** The text of the element without its quotes. */
  public static String getValueText(PsiElement element) {
    String text = element.getText();
    int start = getOffsetInElement(element);
    int end = start == 1 && text.length() > 1 && text.charAt(text.length() - 1) == text.charAt(0) ? text.length() - 1 : text.length();
    return text.substring(start, Math.max(start, end));
  }

  /** 1 for a quoted value, else 0. */
  public static int getOffsetInElement(PsiElement element) {
    String text = element.getText();
    return text != null && !text.isEmpty() && (text.charAt(0) == '"' || text.charAt(0) == '\'') ? 1 : 0;
  }
}
