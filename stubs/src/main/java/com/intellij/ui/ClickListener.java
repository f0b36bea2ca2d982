// Stand-in for the IDE platform's ClickListener: runs onClick for mouse clicks on the components it is installed on.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public abstract class ClickListener {
  /** True when the click was handled. */
  public abstract boolean onClick(@NotNull MouseEvent event, int clickCount);

  public void installOn(@NotNull JComponent component) {
    component.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (onClick(e, e.getClickCount())) e.consume();
      }
    });
  }
}
