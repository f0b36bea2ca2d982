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
  private int myMinValue = Integer.MIN_VALUE;
  private int myMaxValue = Integer.MAX_VALUE;
  private int myDefaultValue;

  public IntegerField() {
  }

  /** A field for the named value, kept between min and max. */
  public IntegerField(String valueName, int minValue, int maxValue) {
    myMinValue = minValue;
    myMaxValue = maxValue;
  }

  /** The value the field falls back to when it is cleared. */
  public void setDefaultValue(int defaultValue) {
    myDefaultValue = defaultValue;
  }

  public Integer getValue() {
    return myValue;
  }

  public void setValue(Integer value) {
    myValue = value == null ? myDefaultValue : Math.max(myMinValue, Math.min(myMaxValue, value));
    setText(String.valueOf(myValue));
    for (Listener listener : myListeners) {
      listener.valueChanged(myValue);
    }
  }

  public ValueEditor getValueEditor() {
    return myListeners::add;
  }
}
