// Stand-in for the IDE platform's JBPopupFactory: makes popups (never shown here).
package com.intellij.openapi.ui.popup;

public class JBPopupFactory {
  private static final JBPopupFactory INSTANCE = new JBPopupFactory();

  public static JBPopupFactory getInstance() {
    return INSTANCE;
  }

  public ListPopup createListPopup(ListPopupStep<?> step) {
    return component -> {
    };
  }
}
