// Stand-in for the IDE platform's older ListCellRendererWrapper (com.intellij.ide.ui): the same list cell renderer under its first package.
package com.intellij.ide.ui;

import javax.swing.ListCellRenderer;

public abstract class ListCellRendererWrapper<T> extends com.intellij.ui.ListCellRendererWrapper<T> {
  public ListCellRendererWrapper() {
  }

  /** The renderer given is the one the combo box had; this stand-in draws with a default one. */
  public ListCellRendererWrapper(ListCellRenderer<? super T> renderer) {
  }
}
