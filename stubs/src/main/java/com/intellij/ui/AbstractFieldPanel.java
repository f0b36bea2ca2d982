// Stand-in for the IDE platform's AbstractFieldPanel: a labelled input field with a listener for changes.
package com.intellij.ui;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import java.awt.BorderLayout;

public abstract class AbstractFieldPanel extends JPanel {
  private final JLabel myLabel = new JLabel();
  private Runnable myChangeListener;

  protected AbstractFieldPanel() {
    super(new BorderLayout());
  }

  public abstract String getText();

  public abstract void setText(String text);

  public abstract JComponent getComponent();

  /** Lays out the label and the field. */
  public void createComponent() {
    removeAll();
    add(myLabel, BorderLayout.NORTH);
    add(getComponent(), BorderLayout.CENTER);
  }

  public void setLabelText(String text) {
    myLabel.setText(text);
  }

  public Runnable getChangeListener() {
    return myChangeListener;
  }

  public void setChangeListener(Runnable listener) {
    myChangeListener = listener;
  }
}
