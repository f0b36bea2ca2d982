// Stand-in for the IDE platform's BeanConfigurable: a settings page of check boxes bound to the properties of a settings bean.
package com.intellij.openapi.options;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.reflect.KMutableProperty0;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import java.util.ArrayList;
import java.util.List;

/**
 * A settings page of check boxes, one per checkBox call, each bound to a Kotlin property, a public
 * boolean field found by reflection, or a getter and setter pair. createComponent stacks the boxes
 * vertically and loads their values. isModified compares each box with its getter, and apply calls
 * the setter only for boxes whose value differs.
 */
public abstract class BeanConfigurable<T> implements Configurable {
  private final T myInstance;
  private final String myTitle;
  private final List<CheckBox> myCheckBoxes = new ArrayList<>();

  protected BeanConfigurable(T beanInstance) {
    this(beanInstance, null);
  }

  protected BeanConfigurable(T beanInstance, String title) {
    myInstance = beanInstance;
    myTitle = title;
  }

  protected T getInstance() {
    return myInstance;
  }

  /** A check box that reads and writes the property. */
  protected void checkBox(String title, KMutableProperty0<Boolean> property) {
    checkBox(title, property, value -> {
      property.set(value);
      return Unit.INSTANCE;
    });
  }

  /** A check box bound to the bean's public boolean field of that name. */
  protected void checkBox(String fieldName, String title) {
    java.lang.reflect.Field field;
    try {
      field = myInstance.getClass().getField(fieldName);
    }
    catch (NoSuchFieldException e) {
      throw new IllegalArgumentException(fieldName, e);
    }
    checkBox(title, () -> {
      try {
        return field.getBoolean(myInstance);
      }
      catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
    }, value -> {
      try {
        field.setBoolean(myInstance, value);
      }
      catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
      return Unit.INSTANCE;
    });
  }

  /** A check box that reads its value through the getter and hands a changed value to the setter. */
  protected void checkBox(String title, Function0<Boolean> getter, Function1<? super Boolean, Unit> setter) {
    myCheckBoxes.add(new CheckBox(title, getter, setter));
  }

  @Override
  public String getDisplayName() {
    return myTitle;
  }

  @Override
  public JComponent createComponent() {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    for (CheckBox box : myCheckBoxes) {
      panel.add(box.myComponent);
    }
    reset();
    return panel;
  }

  @Override
  public boolean isModified() {
    for (CheckBox box : myCheckBoxes) {
      if (box.myComponent.isSelected() != box.myGetter.invoke()) return true;
    }
    return false;
  }

  @Override
  public void apply() {
    for (CheckBox box : myCheckBoxes) {
      boolean selected = box.myComponent.isSelected();
      if (selected != box.myGetter.invoke()) box.mySetter.invoke(selected);
    }
  }

  @Override
  public void reset() {
    for (CheckBox box : myCheckBoxes) {
      box.myComponent.setSelected(box.myGetter.invoke());
    }
  }

  private static final class CheckBox {
    final JCheckBox myComponent;
    final Function0<Boolean> myGetter;
    final Function1<? super Boolean, Unit> mySetter;

    CheckBox(String title, Function0<Boolean> getter, Function1<? super Boolean, Unit> setter) {
      myComponent = new JCheckBox(title);
      myGetter = getter;
      mySetter = setter;
    }
  }
}
