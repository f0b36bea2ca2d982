// Stand-in for the IDE platform's StoredPropertyBase: a stored value of a BaseState, used as a Kotlin property delegate.
package com.intellij.openapi.components;

import kotlin.reflect.KProperty;

public class StoredPropertyBase<T> {
  private T myValue;

  public StoredPropertyBase(T defaultValue) {
    myValue = defaultValue;
  }

  public T getValue(Object thisRef, KProperty<?> property) {
    return myValue;
  }

  public void setValue(Object thisRef, KProperty<?> property, T value) {
    myValue = value;
  }
}
