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

  /** A balloon with the HTML text; nothing is shown here. */
  public BalloonBuilder createHtmlTextBalloonBuilder(String htmlContent, javax.swing.Icon icon, java.awt.Color fillColor,
                                                    javax.swing.event.HyperlinkListener listener) {
    return new BalloonBuilder() {
    };
  }

  public BalloonBuilder createHtmlTextBalloonBuilder(String htmlContent, com.intellij.openapi.ui.MessageType messageType,
                                                    javax.swing.event.HyperlinkListener listener) {
    return createHtmlTextBalloonBuilder(htmlContent, messageType.getDefaultIcon(), messageType.getPopupBackground(), listener);
  }

  /** Where a popup for the context would go; the top left corner of a blank component here. */
  public com.intellij.ui.awt.RelativePoint guessBestPopupLocation(com.intellij.openapi.actionSystem.DataContext dataContext) {
    return new com.intellij.ui.awt.RelativePoint(new javax.swing.JPanel(), new java.awt.Point(0, 0));
  }
}
