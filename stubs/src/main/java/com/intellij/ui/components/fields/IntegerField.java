// Stand-in for the IDE platform's IntegerField: a text field that edits a whole number and tells listeners of new values.
package com.intellij.ui.components.fields;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;

public class IntegerField extends JTextField {
  /** Takes the listeners of the field's value. */
  public interface ValueEditor {
    void addListener(Listener listener);
  }

  public interface Listener {
    void valueChanged(Integer newValue);
  }

  private final List<Listener> myListeners = new ArrayList<>();
  private Integer myValue = 0;

  public Integer getValue() {
    return myValue;
  }

  public void setValue(Integer value) {
    myValue = value;
    setText(String.valueOf(value));
    for (Listener listener : myListeners) {
      listener.valueChanged(value);
    }
  }

  public ValueEditor getValueEditor() {
    return myListeners::add;
  }
}
