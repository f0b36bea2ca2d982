// Stand-in for the IDE platform's JBPopupFactory: makes popups (never shown here).
package com.intellij.openapi.ui.popup;

/**
 * Popups made here show nothing: chooser items, list steps and component contents are ignored,
 * unlike the platform's popups, which display them; createListPopupBuilder does keep its list.
 */
public class JBPopupFactory {
  private static final JBPopupFactory INSTANCE = new JBPopupFactory();

  public static JBPopupFactory getInstance() {
    return INSTANCE;
  }

  /** A chooser over the items; every setting is accepted and the popup it makes is never shown. */
  public <T> IPopupChooserBuilder<T> createPopupChooserBuilder(java.util.List<? extends T> items) {
    return new ChooserBuilder<>();
  }

  private static final class ChooserBuilder<T> implements IPopupChooserBuilder<T> {
    @Override public IPopupChooserBuilder<T> setTitle(String title) { return this; }
    @Override public IPopupChooserBuilder<T> setMovable(boolean movable) { return this; }
    @Override public IPopupChooserBuilder<T> setResizable(boolean resizable) { return this; }
    @Override public IPopupChooserBuilder<T> setRequestFocus(boolean requestFocus) { return this; }
    @Override public IPopupChooserBuilder<T> setRenderer(javax.swing.ListCellRenderer<? super T> renderer) { return this; }
    @Override public IPopupChooserBuilder<T> setSelectionMode(int selection) { return this; }
    @Override public IPopupChooserBuilder<T> setItemChosenCallback(com.intellij.util.Consumer<? super T> callback) { return this; }
    @Override public IPopupChooserBuilder<T> setItemsChosenCallback(com.intellij.util.Consumer<? super java.util.Set<? extends T>> callback) { return this; }
    @Override public IPopupChooserBuilder<T> setItemSelectedCallback(com.intellij.util.Consumer<? super T> callback) { return this; }
    @Override public IPopupChooserBuilder<T> addListener(JBPopupListener listener) { return this; }
    @Override public JBPopup createPopup() { return dataContext -> { }; }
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
    // Fixed, whatever the context; the platform works the point out from the context.
    return new com.intellij.ui.awt.RelativePoint(new javax.swing.JPanel(), new java.awt.Point(0, 0));
  }

  public PopupChooserBuilder createListPopupBuilder(javax.swing.JList list) {
    return new PopupChooserBuilder(list);
  }

  public ComponentPopupBuilder createComponentPopupBuilder(javax.swing.JComponent content, javax.swing.JComponent preferableFocusComponent) {
    return new ComponentPopupBuilder();
  }
}
