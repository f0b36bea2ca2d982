// Stand-in for the IDE platform's BaseState: settings whose values are stored properties.
package com.intellij.openapi.components;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseState {
  protected <T> StoredPropertyBase<List<T>> list() {
    return new StoredPropertyBase<>(new ArrayList<>());
  }

  protected StoredPropertyBase<String> string(String defaultValue) {
    return new StoredPropertyBase<>(defaultValue);
  }

  /** A stored value with its default, for "var x by property(default)". */
  protected <T> StoredPropertyBase<T> property(T defaultValue) {
    return new StoredPropertyBase<>(defaultValue);
  }
}
