// Stand-in for the IDE platform's SimpleToolWindowPanel: a tool window panel with a toolbar and content.
package com.intellij.openapi.ui;

import com.intellij.openapi.actionSystem.DataSink;

import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.BorderLayout;

public class SimpleToolWindowPanel extends JPanel {
  private final boolean myVertical;

  public SimpleToolWindowPanel(boolean vertical) {
    this(vertical, false);
  }

  /**
   * The borderless argument is ignored here, unlike the platform, which uses it for the panel's
   * borders.
   */
  public SimpleToolWindowPanel(boolean vertical, boolean borderless) {
    super(new BorderLayout());
    myVertical = vertical;
  }

  public void setToolbar(JComponent toolbar) {
    add(toolbar, myVertical ? BorderLayout.NORTH : BorderLayout.WEST);
  }

  public void setContent(JComponent content) {
    add(content, BorderLayout.CENTER);
  }

  public void uiDataSnapshot(DataSink sink) {
  }
}
