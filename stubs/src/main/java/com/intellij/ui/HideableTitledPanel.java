// Stand-in for the IDE platform's HideableTitledPanel: a titled panel whose content can be folded away.
package com.intellij.ui;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class HideableTitledPanel extends JPanel {
  private JComponent myContent;
  private boolean myOn;

  public HideableTitledPanel(String title, boolean on) {
    super(new BorderLayout());
    setTitle(title);
    myOn = on;
  }

  public HideableTitledPanel(String title, JComponent content, boolean on) {
    this(title, on);
    setContentComponent(content);
  }

  public void setTitle(String title) {
    setBorder(BorderFactory.createTitledBorder(title));
  }

  public void setContentComponent(JComponent content) {
    if (myContent != null) remove(myContent);
    myContent = content;
    if (content != null) {
      add(content, BorderLayout.CENTER);
      content.setVisible(myOn);
    }
  }

  public void setOn(boolean on) {
    myOn = on;
    if (myContent != null) myContent.setVisible(on);
  }

  public boolean isExpanded() {
    return myOn;
  }
}
