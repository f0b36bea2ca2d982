// Stand-in for the IDE platform's UIUtil: UI helpers; icons here are blank.
package com.intellij.util.ui;

import javax.swing.Icon;

public final class UIUtil {

  private UIUtil() {
  }

  /** Enables or disables the component and, when asked, all components inside it. */
  /** Like the three-argument form; the last flag (also enabling the components' labels) changes nothing here. */
  public static void setEnabled(java.awt.Component component, boolean enabled, boolean recursively, boolean visibleOnly) {
    setEnabled(component, enabled, recursively);
  }

  public static void setEnabled(java.awt.Component component, boolean enabled, boolean recursively) {
    component.setEnabled(enabled);
    if (recursively && component instanceof java.awt.Container) {
      for (java.awt.Component child : ((java.awt.Container)component).getComponents()) {
        setEnabled(child, enabled, true);
      }
    }
  }

  // Runs at once on the event thread, or waits for it there.
  public static void invokeAndWaitIfNeeded(Runnable runnable) {
    if (javax.swing.SwingUtilities.isEventDispatchThread()) {
      runnable.run();
      return;
    }
    try {
      javax.swing.SwingUtilities.invokeAndWait(runnable);
    }
    catch (InterruptedException | java.lang.reflect.InvocationTargetException e) {
      throw new RuntimeException(e);
    }
  }

  public static Icon getBalloonWarningIcon() {
    return EmptyIcon.create(16);
  }

  public static Icon getBalloonErrorIcon() {
    return EmptyIcon.create(16);
  }

  public static Icon getWarningIcon() {
    return EmptyIcon.create(16);
  }

  public static Icon getQuestionIcon() {
    return getBalloonInformationIcon();
  }

  public static Icon getBalloonInformationIcon() {
    return EmptyIcon.create(16);
  }

  /** Runs the task now; the stand-in has no separate UI thread. */
  public static void invokeLaterIfNeeded(Runnable runnable) {
    runnable.run();
  }

  public static java.awt.Font getLabelFont() {
    return new javax.swing.JLabel().getFont();
  }

  public static java.awt.Color getContextHelpForeground() {
    return java.awt.Color.GRAY;
  }

  public static java.awt.Color getInactiveTextColor() {
    return java.awt.Color.GRAY;
  }

  public enum ComponentStyle { LARGE, REGULAR, SMALL, MINI }

  /** Font sizes of labels. */
  public enum FontSize {NORMAL, SMALL, MINI}

  public enum FontColor {NORMAL, BRIGHTER}

  public static java.awt.Font getLabelFont(FontSize size) {
    java.awt.Font font = getLabelFont();
    return size == FontSize.NORMAL ? font : font.deriveFont(font.getSize2D() - (size == FontSize.SMALL ? 2f : 4f));
  }

  public static java.awt.Color getTableForeground() {
    java.awt.Color color = javax.swing.UIManager.getColor("Table.foreground");
    return color != null ? color : java.awt.Color.BLACK;
  }

  public static java.awt.Color getTableBackground() {
    java.awt.Color color = javax.swing.UIManager.getColor("Table.background");
    return color != null ? color : java.awt.Color.WHITE;
  }

  public static java.awt.Color getTableGridColor() {
    java.awt.Color color = javax.swing.UIManager.getColor("Table.gridColor");
    return color != null ? color : java.awt.Color.LIGHT_GRAY;
  }

  public static java.awt.Color getTableSelectionForeground() {
    java.awt.Color color = javax.swing.UIManager.getColor("Table.selectionForeground");
    return color != null ? color : java.awt.Color.WHITE;
  }

  public static java.awt.Color getTableSelectionBackground() {
    java.awt.Color color = javax.swing.UIManager.getColor("Table.selectionBackground");
    return color != null ? color : java.awt.Color.BLUE;
  }

  /** The markup as a whole HTML document; the inset is not applied here. */
  public static String toHtml(String html, int hPadding) {
    return html.startsWith("<html>") ? html : "<html><body>" + html + "</body></html>";
  }

  public static java.awt.Color getTreeForeground() {
    java.awt.Color color = javax.swing.UIManager.getColor("Tree.foreground");
    return color != null ? color : java.awt.Color.BLACK;
  }

  public static java.awt.Color getLabelBackground() {
    java.awt.Color color = javax.swing.UIManager.getColor("Label.background");
    return color != null ? color : java.awt.Color.WHITE;
  }

  /** The first component of the given class in the tree under parent (parent included), or null. */
  public static <T> T findComponentOfType(java.awt.Component parent, Class<T> cls) {
    if (parent == null) return null;
    if (cls.isInstance(parent)) return cls.cast(parent);
    if (parent instanceof java.awt.Container) {
      for (java.awt.Component child : ((java.awt.Container)parent).getComponents()) {
        T found = findComponentOfType(child, cls);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** The text without its mnemonic marker (the first '&' or '_' before a character). */
  public static String removeMnemonic(String text) {
    if (text == null) return null;
    for (int i = 0; i < text.length() - 1; i++) {
      char c = text.charAt(i);
      if (c == '&' || c == '_') return text.substring(0, i) + text.substring(i + 1);
    }
    return text;
  }

  public static javax.swing.text.html.HTMLEditorKit getHTMLEditorKit() {
    return new javax.swing.text.html.HTMLEditorKit();
  }

  public static java.awt.Color getPanelBackground() {
    return javax.swing.UIManager.getColor("Panel.background") != null ? javax.swing.UIManager.getColor("Panel.background") : java.awt.Color.LIGHT_GRAY;
  }

  public static java.awt.Color getBoundsColor() {
    return java.awt.Color.GRAY;
  }
}
