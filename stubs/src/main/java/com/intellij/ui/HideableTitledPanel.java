// Stand-in for the IDE platform's HideableTitledPanel: a titled panel whose content can be folded away.
package com.intellij.ui;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import java.awt.BorderLayout;
import javax.swing.BorderFactory;

public class HideableTitledPanel extends JPanel {
  private final JLabel myTitle = new JLabel();
  private JComponent myContent;
  private boolean myOn = true;

  public HideableTitledPanel(String title) {
    this(title, true);
  }

  /**
   * adjustWindow is ignored, and clicking the title does not fold the content as it does on the
   * platform.
   */
  public HideableTitledPanel(String title, boolean adjustWindow) {
    super(new BorderLayout());
    myTitle.setText(title);
    add(myTitle, BorderLayout.NORTH);
  }

  public HideableTitledPanel(String title, JComponent content, boolean on) {
    this(title, true);
    setContentComponent(content);
    setOn(on);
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

  public void setTitle(String title) {
    myTitle.setText(title);
  }

  public String getTitle() {
    return myTitle.getText();
  }
}
