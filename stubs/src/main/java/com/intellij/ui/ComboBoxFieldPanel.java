// Stand-in for the IDE platform's ComboBoxFieldPanel: a labelled editable combo box with a browse button.
package com.intellij.ui;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import java.awt.event.ActionListener;

public class ComboBoxFieldPanel extends AbstractFieldPanel {
  private final JComboBox<Object> myComboBox = new JComboBox<>();

  public ComboBoxFieldPanel() {
    myComboBox.setEditable(true);
  }

  public JComboBox getComboBox() {
    return myComboBox;
  }

  /** There is no browse button here. */
  public void setBrowseButtonActionListener(ActionListener listener) {
  }

  @Override
  public String getText() {
    Object item = myComboBox.getEditor().getItem();
    return item == null ? "" : item.toString();
  }

  @Override
  public void setText(String text) {
    myComboBox.setSelectedItem(text);
  }

  @Override
  public JComponent getComponent() {
    return myComboBox;
  }
}
