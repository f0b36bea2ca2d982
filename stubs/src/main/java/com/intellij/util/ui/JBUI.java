// Stand-in for the IDE platform's JBUI: sizes for the screen's scale (always 1 here).
package com.intellij.util.ui;

public final class JBUI {
  private JBUI() {
  }

  public static <T extends javax.swing.Icon> T scale(T icon) {
    return icon;
  }
}
