// Stand-in for the IDE platform's DoubleClickListener: calls back on a double click.
package com.intellij.ui;

import javax.swing.JComponent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public abstract class DoubleClickListener extends MouseAdapter {
  protected abstract boolean onDoubleClick(MouseEvent event);

  public void installOn(JComponent component) {
    component.addMouseListener(this);
  }

  @Override
  public void mouseClicked(MouseEvent e) {
    if (e.getClickCount() == 2 && onDoubleClick(e)) e.consume();
  }
}
