// Stand-in for the IDE platform's ComboboxWithBrowseButton: a combo box with a "..." button beside it; nothing is drawn.
package com.intellij.ui;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import java.awt.BorderLayout;

public class ComboboxWithBrowseButton extends JPanel implements com.intellij.openapi.Disposable {
  private final JComboBox myComboBox;
  private final JButton myButton = new JButton("...");

  public ComboboxWithBrowseButton(JComboBox comboBox) {
    super(new BorderLayout());
    myComboBox = comboBox;
    add(comboBox, BorderLayout.CENTER);
    add(myButton, BorderLayout.EAST);
  }

  public JComboBox getComboBox() {
    return myComboBox;
  }

  /** Preferred width of the combo in characters; layout only, nothing to do here. */
  public void setTextFieldPreferredWidth(int charCount) {
  }

  public JButton getButton() {
    return myButton;
  }

  /** The browse button's listener. */
  /** Tells the listener whenever the combo box's selection changes. */
  public void addChangeListener(javax.swing.event.ChangeListener listener) {
    getComboBox().addItemListener(e -> listener.stateChanged(new javax.swing.event.ChangeEvent(this)));
  }

  public void addActionListener(java.awt.event.ActionListener listener) {
    myButton.addActionListener(listener);
  }

  @Override
  public void dispose() {
  }
}
